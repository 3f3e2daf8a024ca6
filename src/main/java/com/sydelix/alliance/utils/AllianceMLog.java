/*
 * Passes each channel-layer log line straight to android.util.Log at the same level, with no debug
 * switch, unlike the platform's MLog.
 */
package com.sydelix.alliance.utils;

import android.util.Log;

/**
 * Log of the channel ("alliance") layer, handing on to android.util.Log.
 */
public class AllianceMLog {

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null".
		Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, String.valueOf(msg), tr);
	}
}
