package com.ralnevan.android.cn.nativelogin.model;

import android.content.Context;

import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotificationCountRecord;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Two requests of the login flow.
 * <ul>
 * <li>(context, url, otherParams): the query of a channel (alliance) login: the signed device
 * parameters of the login APIs (as RequestUtils builds them for the url) followed by the
 * channel's own "&key=value" parameters; read it with getRequestStr.</li>
 * <li>(context, "_send_rc", usingHttps): sends the install referrer of this install with the
 * logged-in user id, once the referrer is known: it waits for it in the background (the referrer
 * broadcast may come after the login), sends it through
 * NotificationCountRecord.requestInstallReferrer_tc and marks it sent in the preferences.</li>
 * </ul>
 */
public class LoginTaskRequest {

	private static final String TAG = "LoginTaskRequest";

	public static final String SEND_INSTALL_REFERRER = "_send_rc";

	/** Preference flag NativeLoginTask reads: "1" once the referrer was sent. */
	private static final String INSTALL_REFERRER_FLAG = "ralnevan_install_referrer_flag";

	/** The referrer is looked for every 5 seconds, for at most 10 minutes. */
	private static final long REFERRER_POLL_INTERVAL = 5 * 1000;
	private static final int REFERRER_POLL_TIMES = 120;

	private String requestStr = "";

	public LoginTaskRequest(Context context, String url, String otherParams) {
		RequestUtils requestUtils = new RequestUtils(context);
		String params = requestUtils.getLoginRequestParams(url);
		if (params.startsWith("?")) {
			params = params.substring(1);
		}
		requestStr = params + (otherParams == null ? "" : otherParams);
	}

	public LoginTaskRequest(Context context, String action, boolean usingHttps) {
		if (SEND_INSTALL_REFERRER.equals(action)) {
			sendInstallReferrer(context, usingHttps);
		} else {
			MLog.e(TAG, "unknown request: " + action);
		}
	}

	/**
	 * The query string, without the leading "?".
	 */
	public String getRequestStr() {
		return requestStr;
	}

	private void sendInstallReferrer(Context context, final boolean usingHttps) {
		if (context == null) {
			MLog.e(TAG, "no context to send the install referrer");
			return;
		}
		final Context appContext = context.getApplicationContext();
		final String userId = GlobalVAR.userid;
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				String referrer = null;
				for (int i = 0; i < REFERRER_POLL_TIMES; i++) {
					referrer = TrackingReceiver.getInstallReferrer(appContext);
					if (referrer != null && !"".equals(referrer)) {
						break;
					}
					try {
						Thread.sleep(REFERRER_POLL_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
				if (referrer == null || "".equals(referrer)) {
					MLog.d(TAG, "no install referrer arrived; nothing sent");
					return;
				}
				PreferencesUtils pUtils = new PreferencesUtils(appContext);
				if ("1".equals(pUtils.getCommonString(INSTALL_REFERRER_FLAG))) {
					MLog.d(TAG, "install referrer already sent");
					return;
				}
				RequestUtils requestUtils = new RequestUtils(appContext);
				String subdomain = usingHttps ? GlobalVAR.API_SSL_SERVER : GlobalVAR.API_SERVER;
				NotificationCountRecord.requestInstallReferrer_tc(subdomain, encode(referrer),
						encode(Utility.toParamStr(userId)), requestUtils.getStr(), requestUtils.getSig());
				pUtils.setCommonString(INSTALL_REFERRER_FLAG, "1");
				MLog.d(TAG, "install referrer sent after login");
			}
		}, "InstallReferrerSender");
		sender.setDaemon(true);
		sender.start();
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
