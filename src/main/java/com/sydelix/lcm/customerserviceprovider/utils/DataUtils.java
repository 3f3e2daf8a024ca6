package com.sydelix.lcm.customerserviceprovider.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Chat times: seconds, as the server gives them.
 */
public class DataUtils {

    public static long getCurrentTime() {
        return System.currentTimeMillis() / 1000;
    }

    /** The time stamp shown over a message. */
    public static String formatTime(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(seconds * 1000));
    }
}
