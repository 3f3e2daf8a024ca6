package com.ralnevan.android.cn.widget;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;

/**
 * The web view client of the platform's web pages. A page hands the app a result by going to a
 * command url (NgCommands); such a url is not loaded but handed to handleNgcoreCommand, which
 * passes it on to the handle* method of its command. Subclasses say what each command does.
 */
public abstract class CNWebViewClient extends WebViewClient {

	private static final String TAG = "CNWebViewClient";

	protected WebView mWebView;

	/**
	 * @throws SDKException when webView is null
	 */
	public CNWebViewClient(WebView webView) throws SDKException {
		if (webView == null) {
			throw new SDKException("no web view for the web view client");
		}
		mWebView = webView;
	}

	/**
	 * Command urls are handled here and never loaded; every other url loads in the web view.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (!NgCommands.isNgCommand(url)) {
			return false;
		}
		MLog.d(TAG, "command url: " + url);
		try {
			handleNgcoreCommand(url, UrlUtils.parseUrl(url));
		} catch (SDKException e) {
			MLog.e(TAG, "cannot handle " + url, e);
		}
		return true;
	}

	/**
	 * Loads url (a page or a javascript: url) in the web view; does nothing after onDestroy.
	 */
	public void loadUrl(String url) {
		if (mWebView == null) {
			MLog.w(TAG, "loadUrl after onDestroy: " + url);
			return;
		}
		mWebView.loadUrl(url);
	}

	/**
	 * Lets go of the web view; call when its screen is destroyed.
	 */
	public void onDestroy() {
		mWebView = null;
	}

	/**
	 * Hands a command url to the handle* method of its command.
	 * 
	 * @param url the command url
	 * @param intentBundle the parameters of the command url (query and fragment)
	 */
	protected void handleNgcoreCommand(String url, Bundle intentBundle) throws SDKException {
		String command = NgCommands.getCommand(url);
		if (NgCommands.NGCOMMAND_SESSION.equals(command)) {
			handleSessionResponse(url);
		} else if (NgCommands.NGCOMMAND_OAUTH_CALLBACK.equals(command)) {
			handleTokenUpdateResponse(url);
		} else if (NgCommands.NGCOMMAND_SSO_LOGIN.equals(command)) {
			handleSsoLoginResponse(url);
		} else if (NgCommands.NGCOMMAND_LOGIN_CANCEL.equals(command)) {
			handleLoginCancelResponse(url);
		} else if (NgCommands.NGCOMMAND_OUT.equals(command)) {
			handleOutgoingResponse(url);
		} else if (NgCommands.NGCOMMAND_CAN_LAUNCH.equals(command)) {
			handleLaunchingResponse(url);
		} else if (NgCommands.NGCOMMAND_IAB_PURCHASE.equals(command)) {
			handleInAppBillingResponse(url);
		} else if (NgCommands.NGCOMMAND_USERS_PICKED.equals(command)) {
			handleUsersPickedResponse(url);
		} else {
			MLog.w(TAG, "command not handled here: " + url + " " + intentBundle);
		}
	}

	protected abstract void handleSessionResponse(String url) throws SDKException;

	protected abstract void handleTokenUpdateResponse(String url) throws SDKException;

	protected abstract void handleSsoLoginResponse(String url) throws SDKException;

	protected abstract void handleLoginCancelResponse(String url) throws SDKException;

	protected abstract void handleOutgoingResponse(String url) throws SDKException;

	protected abstract void handleLaunchingResponse(String url) throws SDKException;

	protected abstract void handleInAppBillingResponse(String url) throws SDKException;

	protected abstract void handleUsersPickedResponse(String url) throws SDKException;
}
