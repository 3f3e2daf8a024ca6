/*
 * Stand-in for the channel SDK's entry point (com.duoku.platform.DkPlatform). init keeps the settings;
 * invokeActivity opens the SDK screen named by the intent (ui.DKContainerActivity: login form,
 * ui.DKPaycenterActivity: pay center) and hands the screen's JSON answer to the given callback;
 * destroy releases the settings and callbacks. The stand-in has no floating ("suspend") window: the
 * callback set with setDKSuspendWindowCallBack is kept where that window would find it (tests answer
 * it as that window would).
 */
package com.duoku.platform;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DkPlatform {

    private static final String TAG = "DkPlatform";
    /** intent extra naming the pending request of an SDK screen */
    public static final String EXTRA_REQUEST_ID = "dk_request_id";

    private static DkPlatformSettings sSettings;
    private static IDKSDKCallBack sSuspendWindowCallBack;
    private static final Map<Integer, IDKSDKCallBack> sPending = new HashMap<Integer, IDKSDKCallBack>();
    private static int sNextRequestId = 1;

    private DkPlatform() {
    }

    public static synchronized void init(Activity activity, DkPlatformSettings settings) {
        if (settings == null || isEmpty(settings.getAppid()) || isEmpty(settings.getAppkey())) {
            Log.e(TAG, "init: app id and app key are required");
            sSettings = null;
            return;
        }
        sSettings = settings;
        Log.i(TAG, "init: app id " + settings.getAppid() + ", category " + settings.getGameCategory());
    }

    public static synchronized void setDKSuspendWindowCallBack(IDKSDKCallBack callBack) {
        sSuspendWindowCallBack = callBack;
    }

    /**
     * Opens the SDK screen of intent from activity; its answer goes to callBack. Without init the
     * callback is answered at once with state_code -1.
     */
    public static void invokeActivity(Activity activity, Intent intent, IDKSDKCallBack callBack) {
        int requestId;
        synchronized (DkPlatform.class) {
            if (sSettings == null) {
                requestId = 0;
            } else {
                requestId = sNextRequestId++;
                sPending.put(requestId, callBack);
            }
        }
        if (requestId == 0) {
            Log.e(TAG, "invokeActivity: the platform is not initialised");
            if (callBack != null) {
                callBack.onResponse(answer(-1, "not initialised"));
            }
            return;
        }
        intent.putExtra(EXTRA_REQUEST_ID, requestId);
        activity.startActivity(intent);
    }

    public static synchronized void destroy(Activity activity) {
        sSettings = null;
        sSuspendWindowCallBack = null;
        sPending.clear();
    }

    /** The settings of init, or null when not initialised (read by the SDK screens). */
    public static synchronized DkPlatformSettings getSettings() {
        return sSettings;
    }

    /**
     * Hands an SDK screen's answer to the callback of its request (once; later answers of the same
     * request are dropped).
     */
    public static void respond(int requestId, String json) {
        IDKSDKCallBack callBack;
        synchronized (DkPlatform.class) {
            callBack = sPending.remove(requestId);
        }
        Log.d(TAG, "respond " + requestId + ": " + json);
        if (callBack != null) {
            callBack.onResponse(json);
        }
    }

    /** {"state_code":code,"message":message} */
    public static String answer(int stateCode, String message) {
        try {
            JSONObject json = new JSONObject();
            json.put("state_code", stateCode);
            json.put("message", message);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
