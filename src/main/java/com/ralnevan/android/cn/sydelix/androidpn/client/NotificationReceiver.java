/*
 * Handles one incoming push, but only when the stored region is CN. The intent's extras are
 * rebroadcast to C2DMBaseReceiver. If the NOTIFICATION_MESSAGE extra is JSON with a numeric pn_id,
 * a receipt is reported through NotificationCountRecord on a new thread. For other regions nothing
 * happens.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver {

    public static final String TAG = "NotificationReceiver";

    public static void onReceive(Context context, Intent intent) {
        MLog.i(TAG, "Zeno-- onReceive");
        // The region comes from the saved XMPP_REGION preference, not from the intent.
        Ralnevan.Region region = Ralnevan.Region.fromString(new PreferencesUtils(context).getCommonString("XMPP_REGION"));

        if (region == Ralnevan.Region.CN) {
            Intent message = new Intent(context, C2DMBaseReceiver.class);
            message.putExtras(intent.getExtras());
            context.sendBroadcast(message);
            final Bundle messageBundle = message.getExtras();
            String notificationMessage = messageBundle.getString("NOTIFICATION_MESSAGE");
            try {
                final JSONObject payload = new JSONObject(notificationMessage);
                final String pn_id = payload.optString("pn_id", "");
                // optString gives "" when pn_id is absent. Ids that are absent, empty or contain
                // non-digits send no report.
                if (pn_id != null && !TextUtils.isEmpty(pn_id) && TextUtils.isDigitsOnly(pn_id)) {
                    // The report does network I/O, so it runs off the main thread, where
                    // NotificationService's handler calls this method.
                    new Thread() {
                        @Override
                        public void run() {
                            NotificationCountRecord.requestNotificationReceived(pn_id);
                        }
                    } .start();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
