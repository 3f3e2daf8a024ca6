package com.sydelix.lcm.store.alliance;

import android.util.Log;

/**
 * The store layer's log, handing on to {@link Log}.
 */
public class DeNALog {

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
