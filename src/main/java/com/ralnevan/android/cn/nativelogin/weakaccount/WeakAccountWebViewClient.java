/*
 * Customizes loading for the WebView in WeakAccountActivity. Navigation stays in the WebView only
 * for NgCommands URLs or pages on the two configured API hosts; anything else opens in an external
 * app. HTTP auth uses credentials the WebView has saved, SSL errors stop the load, and cookies are
 * synced after each page. Load errors are sent to native code as JSON through JNIProxy. The client
 * keeps the activity from its constructor until onDestroy clears it, and it leaves the base
 * class's response hooks empty.
 */
package com.ralnevan.android.cn.nativelogin.weakaccount;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONObject;

/**
 * WeakAccountActivity 中 WEBVIEW 的客户端设置
 * 
 */
public class WeakAccountWebViewClient extends CNWebViewClient {

	private static final String TAG = "WeakAccountWebViewClient";
	/**
	 * Copied from GlobalVAR at construction; in this class it is only logged.
	 */
	private String userAgent;
	private WeakAccountActivity mActivity;

	public WeakAccountWebViewClient(WebView wView, Activity activity)
			throws SDKException {
		super(wView);
		// The activity must be a WeakAccountActivity, or this cast throws ClassCastException.
		this.mActivity = (WeakAccountActivity) activity;
		this.userAgent = GlobalVAR.userAgent;
		MLog.v(TAG, "userAgent=" + this.userAgent);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view,
			HttpAuthHandler handler, String host, String realm) {
		MLog.d(TAG, "onReceivedHttpAuthRequest" + host + realm);

		// Uses the name and password the WebView stored for this host and realm; with none saved,
		// the request is cancelled instead of prompting.
		String[] cred = view.getHttpAuthUsernamePassword(host, realm);

		if (cred == null) {
			Log.i(TAG, "Http Auth is required");
			handler.cancel();
		} else {
			handler.proceed(cred[0], cred[1]);
		}
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		MLog.e(TAG, "Kestrel-- onReceivedSslError:" + error.toString());
		// Any certificate error cancels the load; no case here proceeds.
		handler.cancel();
	}

	/**
	 * give an activity a chance to process the url itself.
	 * 
	 * @param view
	 *            webview
	 * @param url
	 *            url
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The page's bridge is only for the SDK's own pages: a page of any other host opens outside
		// the app.
		String host = Uri.parse(url).getHost();
		// Example: a link whose host matches either API base host, or any NgCommands URL, goes to
		// the base class. A link to another host, or one with no host such as mailto:, is opened
		// by an external app, and returning true stops the WebView from loading it.
		if (!NgCommands.isNgCommand(url) && (host == null || !(host.equals(Uri.parse(GlobalVAR.API_SERVER).getHost())
				|| host.equals(Uri.parse(GlobalVAR.API_SSL_SERVER).getHost())))) {
			try {
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException ex) {
				ex.printStackTrace();
			}
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		MLog.v(TAG, "onPageStarted=" + url);
		super.onPageStarted(view, url, favicon);
	}

	/**
	 * synchronize cookies,it should be triggered every time the cookie is
	 * changed.
	 * 
	 * @param view
	 *            webview
	 * @param url
	 *            url
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// Syncing after each finished page persists the cookies the page set; the activity stops
		// syncing in its onDestroy.
		CookieSyncManager.getInstance().sync();
		MLog.v(TAG, "onPageFinished.url=" + url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		// Only the code and the description reach native code; failingUrl is dropped.
		com.ralnevan.android.Error error = new com.ralnevan.android.Error();
		error.setCode(errorCode);
		error.setDescription(description);
		onError(error);
	}

	public void onError(com.ralnevan.android.Error error) {
		try {
			JSONObject param = new JSONObject();
			// The method is sent as the enum ordinal, so reordering NativeFunctions changes the
			// number that native code receives.
			param.put("method",
					JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
			param.put("error", error.toJson());
			JNIProxy.callNative(param.toString());
		} catch (Exception ex) {
			// Any failure in building or sending the report is swallowed, so a failed report
			// leaves no trace.
			; // ignore
		}
	}

	@Override
	public void loadUrl(String url) {
		try {
			// SDK cookies are set before every load through this method; if that throws, the load
			// still goes ahead.
			LoginController.getInstance().setSDKCookies();
		} catch (SDKException e) {
			e.printStackTrace();
		}
		super.loadUrl(url);
	}

	@Override
	public void onDestroy() {
		// Drops the activity reference; the activity calls this from its own onDestroy.
		mActivity = null;
	}

	/**
	 * The base class's response hooks are all left empty, so this client takes no action on those
	 * responses.
	 */
	@Override
	protected void handleSessionResponse(String url) throws SDKException {
	}

	@Override
	protected void handleTokenUpdateResponse(String url) throws SDKException {
	}

	@Override
	protected void handleSsoLoginResponse(String url) throws SDKException {
	}

	@Override
	protected void handleLoginCancelResponse(String url) throws SDKException {
	}

	@Override
	protected void handleOutgoingResponse(String url) throws SDKException {
	}

	@Override
	protected void handleLaunchingResponse(String url) throws SDKException {
	}

	@Override
	protected void handleInAppBillingResponse(String url) throws SDKException {
	}

	@Override
	protected void handleUsersPickedResponse(String url) throws SDKException {
	}
}
