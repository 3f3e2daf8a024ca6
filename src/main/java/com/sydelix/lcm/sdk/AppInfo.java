package com.sydelix.lcm.sdk;

import com.ralnevan.android.utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app info of the latest login (JNIProxy PARSE_APP_INFO / ON_TOKEN_UPDATED):
 * {"consumer_key","consumer_secret","vc_bundles":[...],"real_name":{"required","skippable","url"}}.
 * An empty or unreadable app info keeps the one kept before.
 */
public final class AppInfo {

	private static final String TAG = "AppInfo";

	private static JSONObject sAppInfo = null;
	private static Boolean sRealNameRequiredOverride = null;

	private AppInfo() {
	}

	/**
	 * Keeps appInfo when it is a JSON object text.
	 *
	 * @return the object kept, or null when appInfo was empty or no JSON object
	 */
	public static synchronized JSONObject update(String appInfo) {
		if (appInfo == null || appInfo.trim().length() == 0) {
			return null;
		}
		try {
			JSONObject json = new JSONObject(appInfo);
			sAppInfo = json;
			sRealNameRequiredOverride = null;
			return json;
		} catch (JSONException e) {
			MLog.e(TAG, "app info is no JSON object: " + appInfo);
			return null;
		}
	}

	/** Forgets the app info (logout). */
	public static synchronized void clear() {
		sAppInfo = null;
		sRealNameRequiredOverride = null;
	}

	/** The VC bundle list, or null when the app info has none. */
	public static synchronized JSONArray getVCBundles() {
		return sAppInfo == null ? null : sAppInfo.optJSONArray("vc_bundles");
	}

	private static JSONObject realName() {
		return sAppInfo == null ? null : sAppInfo.optJSONObject("real_name");
	}

	/** Whether the user must register the real name before paying. */
	public static synchronized boolean isRealNameRequired() {
		if (sRealNameRequiredOverride != null) {
			return sRealNameRequiredOverride.booleanValue();
		}
		JSONObject realName = realName();
		return realName != null && realName.optBoolean("required", false);
	}

	/** Set false once the server confirms the registration, until the next app info. */
	static synchronized void setRealNameRequired(boolean required) {
		sRealNameRequiredOverride = Boolean.valueOf(required);
	}

	/** Whether the game may go on without the registration. */
	public static synchronized boolean isRealNameSkippable() {
		JSONObject realName = realName();
		return realName != null && realName.optBoolean("skippable", false);
	}

	/** The path of the real-name page on the web server, or "" when none. */
	public static synchronized String getRealNameUrl() {
		JSONObject realName = realName();
		return realName == null ? "" : realName.optString("url", "");
	}
}
