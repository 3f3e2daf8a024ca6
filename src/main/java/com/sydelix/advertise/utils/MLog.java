package com.sydelix.advertise.utils;

import android.util.Log;

/**
 * Log of the advertise library, handing on to android.util.Log.
 */
public class MLog {

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
