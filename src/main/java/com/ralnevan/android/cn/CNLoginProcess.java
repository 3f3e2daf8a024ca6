package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the login controller's urls. A shown load opens the url in WeakAccountActivity. A hidden
 * load fetches the url in the background without following its redirect: the command url
 * (NgCommands) it is sent to is handed, on the main thread, to the LoginController's handle*
 * method of that command.
 */
public class CNLoginProcess {

	private static final String TAG = "CNLoginProcess";

	/** Redirects to further web pages followed before a command url must come. */
	private static final int MAX_PAGE_REDIRECTS = 5;

	private final Context mContext;
	private final Handler mHandler;
	private ProgressDialog mProgressDialog;
	private int mRunningProgressLoads = 0;
	private volatile boolean mDestroyed = false;

	/**
	 * @throws SDKException when context is null or the server settings are not set up
	 */
	public CNLoginProcess(Context context) throws SDKException {
		if (context == null) {
			throw new SDKException("no context for the login process");
		}
		// the urls loaded here belong to the configured servers
		ServerConfig.getInstance();
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mHandler = new Handler(Looper.getMainLooper());
	}

	public void loadUrl(String url, LoadUrlOption option) {
		if (url == null || option == null) {
			MLog.e(TAG, "loadUrl without url or option");
			return;
		}
		if (mDestroyed) {
			MLog.w(TAG, "loadUrl after onDestroy: " + url);
			return;
		}
		if (option.showWebView) {
			showInWebView(url);
		} else {
			fetch(url, option);
		}
	}

	/**
	 * Dismisses the progress dialog (the activity it is shown on may go away).
	 */
	public void onPause() {
		mHandler.post(new Runnable() {
			public void run() {
				dismissProgress(true);
			}
		});
	}

	/**
	 * Drops the results of fetches still running.
	 */
	public void onDestroy() {
		mDestroyed = true;
		onPause();
	}

	// ---------------------------------------------------------------- shown load

	private void showInWebView(String url) {
		// WeakAccountActivity puts the server's base url in front of the path it is given
		String ssl = GlobalVAR.API_SSL_SERVER;
		String web = GlobalVAR.API_SERVER;
		try {
			ServerConfig sc = ServerConfig.getInstance();
			ssl = sc.getSslWebUrl();
			web = sc.getWebUrl();
		} catch (SDKException e) {
			MLog.e(TAG, "server settings missing", e);
		}
		if (ssl != null && url.startsWith(ssl)) {
			WeakAccountActivity.actionWeakAccount(mContext, true, url.substring(ssl.length()));
		} else if (web != null && url.startsWith(web)) {
			WeakAccountActivity.actionWeakAccount(mContext, false, url.substring(web.length()));
		} else {
			MLog.e(TAG, "not a page of the platform's servers, not shown: " + url);
		}
	}

	// ---------------------------------------------------------------- hidden load

	private void fetch(final String url, final LoadUrlOption option) {
		if (!url.startsWith("http://") && !url.startsWith("https://")) {
			// e.g. a javascript: url: it needs a shown page to run in
			MLog.w(TAG, "no page to load this in: " + url);
			return;
		}
		final boolean progress = option.showProgress;
		final boolean checkTimeout = option.checkTimeout;
		final boolean waitingForNgCommand = option.waitingForNgCommand;
		if (progress) {
			mHandler.post(new Runnable() {
				public void run() {
					showProgress();
				}
			});
		}
		new Thread(new Runnable() {
			public void run() {
				String command = null;
				com.ralnevan.android.Error error = null;
				try {
					command = requestCommand(url, checkTimeout);
					if (command == null && waitingForNgCommand) {
						error = new com.ralnevan.android.Error(WebViewClient.ERROR_UNKNOWN,
								"no command url in the answer of " + url);
					}
				} catch (HttpStatusException e) {
					MLog.e(TAG, "HTTP " + e.status + ": " + url);
					error = new com.ralnevan.android.Error(e.status, "HTTP " + e.status);
				} catch (SocketTimeoutException e) {
					MLog.e(TAG, "timeout: " + url, e);
					error = new com.ralnevan.android.Error(WebViewClient.ERROR_TIMEOUT, "timeout");
				} catch (ConnectException e) {
					MLog.e(TAG, "cannot connect: " + url, e);
					error = new com.ralnevan.android.Error(WebViewClient.ERROR_CONNECT, String.valueOf(e.getMessage()));
				} catch (IOException e) {
					MLog.e(TAG, "cannot load: " + url, e);
					error = new com.ralnevan.android.Error(WebViewClient.ERROR_UNKNOWN, String.valueOf(e.getMessage()));
				}
				final String commandUrl = command;
				final com.ralnevan.android.Error loadError = (waitingForNgCommand || checkTimeout
						&& error != null && error.getCode() == WebViewClient.ERROR_TIMEOUT) ? error : null;
				mHandler.post(new Runnable() {
					public void run() {
						if (progress) {
							dismissProgress(false);
						}
						if (mDestroyed) {
							MLog.w(TAG, "result dropped after onDestroy: " + url);
							return;
						}
						if (commandUrl != null) {
							dispatch(commandUrl);
						} else if (loadError != null) {
							onError(loadError);
						}
					}
				});
			}
		}, "CNLoginProcess").start();
	}

	/**
	 * GETs url with the platform's cookies and returns the command url it redirects to, following
	 * redirects to further pages; null when the answer is a page and not a command.
	 */
	private String requestCommand(String url, boolean checkTimeout) throws IOException {
		String current = url;
		for (int hop = 0; hop <= MAX_PAGE_REDIRECTS; hop++) {
			HttpURLConnection conn = (HttpURLConnection) new URL(current).openConnection();
			try {
				conn.setInstanceFollowRedirects(false);
				conn.setRequestMethod("GET");
				if (checkTimeout) {
					conn.setConnectTimeout(GlobalVAR.CONNECTION_TIMEOUT_SEC);
					conn.setReadTimeout(GlobalVAR.SO_TIMEOUT_SEC);
				}
				if (GlobalVAR.userAgent != null) {
					conn.setRequestProperty("User-Agent", GlobalVAR.userAgent);
				}
				CookieManager cookieManager = CookieManager.getInstance();
				String cookies = cookieManager.getCookie(current);
				if (cookies != null && cookies.length() > 0) {
					conn.setRequestProperty("Cookie", cookies);
				}
				int status = conn.getResponseCode();
				MLog.d(TAG, "GET " + current + " -> " + status);
				storeCookies(cookieManager, current, conn.getHeaderFields());
				String location = conn.getHeaderField("Location");
				if (status < 300 || status >= 400 || location == null) {
					drain(conn);
					if (status >= 400) {
						throw new HttpStatusException(status);
					}
					return null;
				}
				drain(conn);
				if (NgCommands.isNgCommand(location)) {
					return location;
				}
				current = new URL(new URL(current), location).toString();
			} finally {
				conn.disconnect();
			}
		}
		throw new IOException("too many redirects from " + url);
	}

	private static class HttpStatusException extends IOException {
		private static final long serialVersionUID = 1L;
		final int status;

		HttpStatusException(int status) {
			super("HTTP " + status);
			this.status = status;
		}
	}

	private static void storeCookies(CookieManager cookieManager, String url,
			Map<String, List<String>> headers) {
		if (headers == null) {
			return;
		}
		for (Map.Entry<String, List<String>> header : headers.entrySet()) {
			if (header.getKey() != null && "Set-Cookie".equalsIgnoreCase(header.getKey())) {
				for (String cookie : header.getValue()) {
					cookieManager.setCookie(url, cookie);
				}
			}
		}
	}

	private static void drain(HttpURLConnection conn) {
		InputStream in = null;
		try {
			in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in != null) {
				byte[] buffer = new byte[1024];
				while (in.read(buffer) != -1) {
					// the page itself is not used
				}
			}
		} catch (IOException e) {
			// nothing to read
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Hands a command url to the LoginController's handle* method of its command.
	 */
	private void dispatch(String url) {
		MLog.d(TAG, "command url: " + url);
		String command = NgCommands.getCommand(url);
		try {
			LoginController controller = LoginController.getInstance();
			if (NgCommands.NGCOMMAND_SESSION.equals(command)) {
				controller.handleSessionResponse(url);
			} else if (NgCommands.NGCOMMAND_OAUTH_CALLBACK.equals(command)) {
				controller.handleTokenUpdateResponse(url);
			} else if (NgCommands.NGCOMMAND_SSO_LOGIN.equals(command)) {
				controller.handleSsoLoginResponse(url);
			} else if (NgCommands.NGCOMMAND_LOGIN_CANCEL.equals(command)) {
				controller.handleLoginCancelResponse(url);
			} else if (NgCommands.NGCOMMAND_CAN_LAUNCH.equals(command)) {
				controller.handleLaunchingResponse(url);
			} else if (NgCommands.NGCOMMAND_OUT.equals(command)) {
				controller.handleOutgoingResponse(url);
			} else {
				MLog.w(TAG, "command not handled by the login: " + url);
			}
		} catch (SDKException e) {
			MLog.e(TAG, "cannot handle " + url, e);
		}
	}

	/**
	 * Reports a failed load the way a failed web page is reported (WEBVIEW_DIALOG_ON_ERROR).
	 */
	private void onError(com.ralnevan.android.Error error) {
		MLog.e(TAG, "load failed: " + error);
		try {
			JSONObject param = new JSONObject();
			param.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
			param.put("error", error.toJson());
			JNIProxy.callNative(param.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	// ---------------------------------------------------------------- progress

	private void showProgress() {
		mRunningProgressLoads++;
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			return;
		}
		Activity activity = ActivityStorage.getInstance().getCurrent();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		try {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage("加载中...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		} catch (Exception e) {
			// the activity's window is gone: load without the dialog
			MLog.w(TAG, "cannot show progress", e);
			mProgressDialog = null;
		}
	}

	private void dismissProgress(boolean all) {
		if (all) {
			mRunningProgressLoads = 0;
		} else if (mRunningProgressLoads > 0) {
			mRunningProgressLoads--;
		}
		if (mRunningProgressLoads == 0 && mProgressDialog != null) {
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {
				// its window is already gone
			}
			mProgressDialog = null;
		}
	}
}
