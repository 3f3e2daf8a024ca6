package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.utils.MLog;
import com.sydelix.lcm.sdk.LCMSDK;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the push broadcast (NotificationReceiver sends it to this class with the extras
 * NOTIFICATION_ID and NOTIFICATION_MESSAGE) and hands message and extras to the SDK, which gives
 * them to the game's onRemoteMessage. It also keeps the registration id of a push registration
 * broadcast ("registration_id").
 */
public class C2DMBaseReceiver extends BroadcastReceiver {

	private static final String TAG = "C2DMBaseReceiver";
	public static final String REGISTRATION_ACTION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_MESSAGE = "NOTIFICATION_MESSAGE";

	private static volatile String sRegistrationId = "";

	/**
	 * The push registration id, "" until a registration arrived.
	 */
	public static String getRegistrationId() {
		return sRegistrationId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (REGISTRATION_ACTION.equals(intent.getAction())) {
			String id = extras == null ? null : extras.getString(EXTRA_REGISTRATION_ID);
			if (id != null) {
				sRegistrationId = id;
				MLog.d(TAG, "registered for push");
			}
			return;
		}
		if (extras == null) {
			MLog.w(TAG, "push without extras");
			return;
		}
		String raw = extras.getString(EXTRA_MESSAGE);
		if (raw == null) {
			MLog.w(TAG, "push without message");
			return;
		}
		String message = raw;
		try {
			JSONObject payload = new JSONObject(raw);
			if (payload.has("message")) {
				message = payload.optString("message");
			}
		} catch (JSONException e) {
			// a plain text message
		}
		JSONObject all = new JSONObject();
		for (String key : extras.keySet()) {
			Object value = extras.get(key);
			try {
				all.put(key, value == null ? JSONObject.NULL : String.valueOf(value));
			} catch (JSONException e) {
				MLog.e(TAG, "extra " + key, e);
			}
		}
		MLog.d(TAG, "push message: " + message);
		LCMSDK.onRemoteMessage(message, all.toString());
	}
}
