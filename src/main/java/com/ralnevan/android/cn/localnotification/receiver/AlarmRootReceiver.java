/*
 * Reads every stored local notification and hands each one to setLocalNotification of a
 * RalnevanAlarmManager, which schedules its alarm again. A null or empty result returns early
 * without scheduling anything.
 */
package com.ralnevan.android.cn.localnotification.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralnevan.android.cn.localnotification.RalnevanAlarmManager;
import com.ralnevan.android.cn.localnotification.db.DBFetcher;
import com.ralnevan.android.cn.localnotification.entity.LocalNotificationEntity;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Iterator;

public class AlarmRootReceiver extends BroadcastReceiver{
	private final String TAG = "AlarmRootReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		MLog.d(TAG, "Gobby-- alarm root receiver");
		DBFetcher dbFetcher = new DBFetcher(context);
		ArrayList<LocalNotificationEntity> notifies = dbFetcher.getAllNotifications();
		if(notifies == null || notifies.size() == 0) {
			return;
		}
		Iterator<LocalNotificationEntity> it = notifies.iterator();
		while(it.hasNext()) {
			// A new manager is built for each entity; none is kept between iterations.
			RalnevanAlarmManager alarmManager = new RalnevanAlarmManager(context);
			alarmManager.setLocalNotification(it.next());
		}
	}

}
