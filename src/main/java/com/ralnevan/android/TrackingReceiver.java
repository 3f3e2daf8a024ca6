package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralnevan.android.utils.MLog;
import com.sydelix.advertise.RalnevanAdvertise;

/**
 * Receives the store's install referrer broadcast (com.android.vending.INSTALL_REFERRER) and keeps
 * the referrer, which the login sends to the server (cookie SP_SDK_INSTALL_REFERRER, "_send_rc").
 */
public class TrackingReceiver extends BroadcastReceiver {

	private static final String TAG = "TrackingReceiver";
	public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static final String PREFERENCES = "ralnevan_tracking";
	private static final String KEY_REFERRER = "install_referrer";

	/**
	 * Told the referrer when it is to be sent once a login has completed.
	 */
	public interface OnInstallReferrerListener {
		void onInstall(String referrer);
	}

	private static OnInstallReferrerListener sBeforeLoginCompleteListener;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
			return;
		}
		String referrer = intent.getStringExtra("referrer");
		MLog.d(TAG, "install referrer: " + referrer);
		if (referrer != null && referrer.length() > 0) {
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putString(KEY_REFERRER, referrer).commit();
		}
		RalnevanAdvertise.getInstance().onReceiveIntallReferrer(context, intent);
	}

	/**
	 * The install referrer received so far, null when none came.
	 */
	public static String getInstallReferrer(Context context) {
		if (context == null) {
			return null;
		}
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		return sp.getString(KEY_REFERRER, null);
	}

	public static OnInstallReferrerListener getInstallReferrerBeforeLoginCompleteListenner() {
		return sBeforeLoginCompleteListener;
	}

	public static void setInstallReferrerBeforeLoginCompleteListenner(OnInstallReferrerListener listener) {
		sBeforeLoginCompleteListener = listener;
	}
}
