package com.sydelix.lcm.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The tools screen's stored settings (environment, sandbox flag, app version), kept across runs in
 * their own preferences file.
 */
public class LCMToolsSpUtil {

    private static final String PREFERENCES = "lcm_sdk_tools";

    private final SharedPreferences mPreferences;

    public LCMToolsSpUtil(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The stored value, or "" when none is stored under key. */
    public String getCommonString(String key) {
        return mPreferences.getString(key, "");
    }

    public void setCommonString(String key, String value) {
        mPreferences.edit().putString(key, value).commit();
    }
}
