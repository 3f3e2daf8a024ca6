/*
 * Turns a fired alarm broadcast into a status-bar notification that opens the app's launch
 * activity when tapped, reading title, text, request code, repeat flag and an optional icon from
 * the intent extras. After posting, a one-shot alarm is also deleted from the notification
 * database by its request code, so a later reload of stored notifications no longer includes it.
 */
package com.ralnevan.android.cn.localnotification.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.localnotification.db.DBFetcher;
import com.ralnevan.android.cn.localnotification.entity.LocalNotificationEntity;
import com.ralnevan.android.utils.MLog;

public class AlarmReceiver extends BroadcastReceiver{
	private final String TAG = "AlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.d(TAG, "Gobby-- alarm receiver");
		String title = intent.getStringExtra("title");
		String text = intent.getStringExtra("text");
		// The code serves both as the PendingIntent request code and as the database lookup key; a
		// missing extra gives 0.
		int code = intent.getIntExtra("code", 0);
		// Defaults to true, so an alarm sent without the repeat extra counts as repeating and is
		// never deleted below.
		boolean isRepeat = intent.getBooleanExtra("repeat", true);
		
		RalnevanResource R = RalnevanResource.getInstance();
		try {
			R.initialize(context);
		} catch (Exception e) {
			Log.d(TAG, "Resource h");
		}
		
		// Falls back to the packaged ralnevan_icon drawable when the alarm carries no icon id; this
		// lookup runs even if initialization above threw.
		int icon = intent.getIntExtra("icon", R.getDrawableForId("ralnevan_icon"));
		
		NotificationManager manager = (NotificationManager)context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The legacy constructor only seeds icon, ticker text and time; the Builder recovered from
		// it further down sets channel, content and tap intent.
		Notification n = new Notification(icon, title, System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		        Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// One PendingIntent exists per request code; FLAG_UPDATE_CURRENT refreshes an existing
		// one's extras instead of creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, code,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		n.defaults = 0;//close the sound, light, vibrate
		// Since Android 8 a notification without a channel is not shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The channel id and name are both the TAG string, the same id set on the builder
			// below.
			manager.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
		}
		n = Notification.Builder.recoverBuilder(context, n).setChannelId(TAG).setContentTitle(title).setContentText(text).setContentIntent(pendingIntent).build();
		// With the fixed id 0, each alarm replaces the notification this receiver posted before
		// instead of stacking a new one.
		manager.notify(0, n);
		
		//非循环提醒通知，发送一次后在数据库中删除
		if(!isRepeat) {
			DBFetcher dbFetcher = new DBFetcher(context);
			LocalNotificationEntity notify = dbFetcher.getNotificationByRequestCode(code);
			// The stored entity's own repeat flag is checked again, so the intent extra alone
			// cannot delete a repeating record; a missing (null) record is skipped.
			if(notify != null && !notify.getRepeat()) {
				MLog.d(TAG, "Gobby-- del not repeat notity");;
				dbFetcher.delNotification(notify);
			}
		}
	}
}
