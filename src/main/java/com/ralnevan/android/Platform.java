package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

/**
 * The game and device the platform runs for (game id, device id, app version, bundle identifier),
 * the signed-in user id, and the platform's answers to the splash, account switch and
 * login-required events.
 */
public class Platform {

	private static final String TAG = "Platform";

	private static final Platform sInstance = new Platform();

	private volatile String mUserId = "";

	private Platform() {
	}

	public static Platform getInstance() {
		return sInstance;
	}

	/**
	 * The game id of the app's server settings (CNServerConfig), null before they are set up.
	 */
	public String getAppId() {
		try {
			return ServerConfig.getInstance().getAppId();
		} catch (SDKException e) {
			MLog.e(TAG, "getAppId: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The device's Android id ("" when it cannot be read).
	 */
	public String getDeviceId() {
		Context context = getContext();
		if (context == null) {
			return "";
		}
		String id = Utility.getAndroidId(context);
		return id == null ? "" : id;
	}

	/**
	 * The version code of the app (0 when it cannot be read).
	 */
	public int getAppVersion() {
		Context context = getContext();
		if (context == null) {
			return 0;
		}
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			MLog.e(TAG, "getAppVersion", e);
			return 0;
		}
	}

	/**
	 * The app's bundle identifier (its package name) in lower case, "" before an activity is set.
	 */
	public String getCanonicalizedBundleIdentifier() {
		Context context = getContext();
		if (context == null) {
			return "";
		}
		return context.getPackageName().trim().toLowerCase(java.util.Locale.US);
	}

	/**
	 * The signed-in user's id, "" when nobody is signed in.
	 */
	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId == null ? "" : userId;
	}

	/**
	 * The splash has been shown long enough: hide it.
	 */
	public void onSplashComplete() {
		try {
			LoginController.getInstance().hideSplashScreen();
		} catch (SDKException e) {
			MLog.e(TAG, "onSplashComplete", e);
		}
	}

	/**
	 * The user must log in: open the login screen.
	 */
	public void onLoginRequired() {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		if (activity == null) {
			MLog.e(TAG, "onLoginRequired: no current activity");
			return;
		}
		Intent intent = new Intent(activity, RalnevanLoginActivity.class);
		activity.startActivity(intent);
	}

	private static Context getContext() {
		Activity activity = ActivityStorage.getInstance().getCurrent();
		return activity == null ? null : activity.getApplicationContext();
	}
}
