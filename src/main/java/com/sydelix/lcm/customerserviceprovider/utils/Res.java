package com.sydelix.lcm.customerserviceprovider.utils;

import android.content.Context;

/**
 * The chat's resources, looked up by name in the host package.
 */
public class Res {

    private static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return get(context, name, "layout");
    }

    /** The id of that name, else the drawable of that name (the thumbnail's placeholders). */
    public static int getId(Context context, String name) {
        int id = get(context, name, "id");
        return id != 0 ? id : getDrawable(context, name);
    }

    public static int getDrawable(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getStyle(Context context, String name) {
        return get(context, name, "style");
    }

    /** The string of that name, "" when there is none. */
    public static String getString(Context context, String name) {
        int id = get(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }
}
