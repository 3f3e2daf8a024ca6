package com.sydelix.lcm.customerserviceprovider;

import android.util.Log;

/**
 * The customer-service chat's log, handing on to {@link Log}.
 */
public class CSLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
