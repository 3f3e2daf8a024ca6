package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size and the thumbnail bounds derived from it.
 */
public class ScreenUtils {

    private static ScreenUtils sInstance;
    private final DisplayMetrics metrics;

    private ScreenUtils(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    public static synchronized ScreenUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScreenUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public int getScreenWidth() {
        return metrics.widthPixels;
    }

    public int getScreenHeight() {
        return metrics.heightPixels;
    }

    /** A thumbnail's longest side: two fifths of the shorter screen side. */
    public int getMaxSize() {
        return Math.min(getScreenWidth(), getScreenHeight()) * 2 / 5;
    }

    /** A thumbnail's shortest side. */
    public int getMinSize() {
        return getMaxSize() / 4;
    }
}
