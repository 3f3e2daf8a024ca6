package com.ralnevan.android.cn.nativelogin.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralnevan.android.cn.nativelogin.entity.AnnouncementEntity;
import com.ralnevan.android.cn.nativelogin.entity.LoginResponseEntity;
import com.ralnevan.android.utils.MLog;

/**
 * Turns the server's JSON answers into the login entities with Gson; the entities' field names
 * are the JSON keys. A missing, empty or malformed answer gives null, which the callers treat as
 * a server error.
 */
public class JsonUtils {

	private static final String TAG = "JsonUtils";

	private Gson gson;

	public JsonUtils() {
		gson = new Gson();
	}

	/**
	 * The answer of the announcement check.
	 */
	public AnnouncementEntity parseAnnouncementEntityFromJson(String json) {
		return fromJson(json, AnnouncementEntity.class);
	}

	/**
	 * The answer of the login APIs (SSO auth, check status, one click, api login) and of the web
	 * account pages.
	 */
	public LoginResponseEntity parseLoginResponseFromJson(String json) {
		return fromJson(json, LoginResponseEntity.class);
	}

	private <T> T fromJson(String json, Class<T> clazz) {
		if (json == null || "".equals(json.trim())) {
			MLog.e(TAG, "empty json for " + clazz.getSimpleName());
			return null;
		}
		try {
			return gson.fromJson(json, clazz);
		} catch (JsonParseException e) {
			MLog.e(TAG, "cannot parse " + clazz.getSimpleName() + ": " + e.getMessage());
		} catch (IllegalStateException e) {
			MLog.e(TAG, "cannot parse " + clazz.getSimpleName() + ": " + e.getMessage());
		}
		return null;
	}
}
