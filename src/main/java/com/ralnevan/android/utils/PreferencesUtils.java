package com.ralnevan.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String values the platform keeps across runs (push settings, login cookie, update checksums,
 * install referrer flag) in one shared preferences file.
 */
public class PreferencesUtils {

	public static final String COMMON_PREFERENCES = "ralnevan_common_preferences";

	private final SharedPreferences mPreferences;

	public PreferencesUtils(Context context) {
		mPreferences = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * The stored value, or null when none is stored under key.
	 */
	public String getCommonString(String key) {
		return mPreferences.getString(key, null);
	}

	public void setCommonString(String key, String value) {
		mPreferences.edit().putString(key, value).commit();
	}
}
