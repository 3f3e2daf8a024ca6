package com.sydelix.lcm.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * The application's meta-data (the manifest's &lt;meta-data&gt; of &lt;application&gt;, e.g.
	 * storeType) as a map from name to value; an empty map when there is none.
	 */
	public static Map<String, Object> loadAppInfo(Context context) {
		Map<String, Object> info = new HashMap<String, Object>();
		if (context == null) {
			return info;
		}
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = appInfo.metaData;
			if (metaData != null) {
				for (String key : metaData.keySet()) {
					info.put(key, metaData.get(key));
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "loadAppInfo: " + e);
		}
		return info;
	}
}
