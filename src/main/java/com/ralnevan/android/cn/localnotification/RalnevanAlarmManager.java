/*
 * Schedules and cancels AlarmManager broadcasts to AlarmReceiver for stored notification entities.
 * setLocalNotification builds a GMT+8 wall-clock target from the entity's hour and minute, shifts
 * it for a start delay or a weekday, and turns the gap from now into an elapsed-realtime trigger.
 * The request code links the PendingIntent to the stored entity, so cancelling rebuilds a
 * broadcast with that code and deletes the entity through DBFetcher.
 */
package com.ralnevan.android.cn.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.ralnevan.android.cn.localnotification.db.DBFetcher;
import com.ralnevan.android.cn.localnotification.entity.LocalNotificationEntity;
import com.ralnevan.android.cn.localnotification.receiver.AlarmReceiver;
import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class RalnevanAlarmManager{
	private final String TAG="RalnevanAlarmManager";
	private Context context;
	private DBFetcher fetcher;
	
	public RalnevanAlarmManager(Context cx) {
		this.context = cx;
		fetcher = new DBFetcher(context);
	}
	/**
	 * to generate the alarm and add into the AlarmManager for using
	 * 
	 */
	public void setLocalNotification(LocalNotificationEntity alert){
		if(alert == null){
			MLog.e(TAG, "Gobby-- LocalNotificationEntity is null");
			return;
		}
		Intent intent = new Intent(context, AlarmReceiver.class);
        intent.putExtra("title", alert.getTitle());
        intent.putExtra("text", alert.getText());
        intent.putExtra("icon", alert.getIconResourceId());
        intent.putExtra("code", alert.getRequestCode());
        intent.putExtra("repeat", alert.getRepeat());
        // The request code gives each alert its own PendingIntent; FLAG_CANCEL_CURRENT drops an
        // earlier one with the same code so the new extras are the ones delivered.
        PendingIntent sender = PendingIntent.getBroadcast(context, alert.getRequestCode(), intent, 
				        		PendingIntent.FLAG_CANCEL_CURRENT);		           
		long firstTime = SystemClock.elapsedRealtime(); 
		
		long systemTime = System.currentTimeMillis();
		// 时区固定为 GMT+8
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		// Setting the zone after the instant keeps the same moment and makes the fields below read
		// and write in GMT+8.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
		// 选择的定时时间
		calendar.set(Calendar.MINUTE, alert.getMinute());
		calendar.set(Calendar.HOUR_OF_DAY, alert.getHour());
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		if(!alert.getRepeat()){
			MLog.d(TAG, "Gobby-- not repeat notity");
			long selectTime = calendar.getTimeInMillis();
			
			// A one-shot time already passed today is not scheduled at all; at 10:00 an alert for
			// 09:30 sets no alarm.
			if(selectTime>=systemTime){
				MLog.d(TAG, "Gobby-- sent not repeat notity");
				firstTime += (selectTime - systemTime);
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, sender); 
			}   
		}else{
			MLog.d(TAG, "Gobby-- repeat notity");
			long repeatTime = AlarmManager.INTERVAL_DAY;
			// A delay counts days from the stored start date, and while fewer days have passed
			// than the delay the first fire moves ahead by the rest. Example: start 10 March,
			// delay 3, today 11 March reaches the same-month branch, 1 < 3, so two days are added
			// and the first alarm is 13 March.
			if(alert.getDelay() != 0){
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH) + 1;
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				int difDay = 0;
				// Start in December and today in January, with December taken as 31 days.
				if(year-alert.getYear() == 1 && (month+12-alert.getMonth()) == 1 
						&& (day-alert.getDay()+31) < alert.getDelay()){
					difDay = alert.getDelay() - (day-alert.getDay()+31);
					calendar.add(Calendar.DATE, difDay);
				}else if(year == alert.getYear() && (month-alert.getMonth()) == 1 
						&& (day-alert.getDay()+getTotalDay(alert.getMonth())) < alert.getDelay()){
					difDay = alert.getDelay() - (day-alert.getDay()+getTotalDay(alert.getMonth()));
					calendar.add(Calendar.DATE, difDay);
				}else if(year == alert.getYear() && month == alert.getMonth() 
						&& (day-alert.getDay()) < alert.getDelay() ){
					difDay = alert.getDelay() - (day-alert.getDay());
					calendar.add(Calendar.DATE, difDay);
				}else if(year == alert.getYear() && month == alert.getMonth()
						&& day == alert.getDay()){
					difDay = alert.getDelay();
					calendar.add(Calendar.DATE, difDay);
				}
			}else if(alert.getRepeatTime() != EVERY_DAY){
				repeatTime = repeatTime * 7;
				int dayForWeek = calendar.get(Calendar.DAY_OF_WEEK);
				if(dayForWeek < alert.getRepeatTime()){
					calendar.add(Calendar.DATE, alert.getRepeatTime()-dayForWeek);
				}else if(dayForWeek > alert.getRepeatTime()){
					calendar.add(Calendar.DATE, alert.getRepeatTime()-dayForWeek+7);
				}
			}
			long selectTime = calendar.getTimeInMillis();
			
	        // A time already past moves one repeat later: a day, or a week for a weekday.
	        if (systemTime > selectTime) { 
	        	calendar.add(Calendar.DATE, (int) (repeatTime / AlarmManager.INTERVAL_DAY));
	            selectTime = calendar.getTimeInMillis();
	        } 
	        firstTime += (selectTime - systemTime);
	        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	        // 这里设置的是repeatTime值 
	        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, repeatTime, sender);
		}
		MLog.d(TAG, "Gobby-- send alram");
	}
	
	/**
	 * 取消定时
	 * 
	 * @param intentCode
	 */
	public synchronized boolean cancelLocalNotification(int intentCode){
		Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, intentCode, intent, 
        		PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
        LocalNotificationEntity entity = fetcher.getNotificationByRequestCode(intentCode);
        boolean success = false;
        if(entity != null){
        	if(fetcher.delNotification(entity))
        		success = true;
        }else{
        	MLog.e(TAG, "have no requestCode as " + intentCode);
        }
        return success;
    }
	
	/**
	 * Counts only entries whose stored deletion succeeded; a null or empty list gives 0.
	 */
	public synchronized int removeAllNotification(){
		int counts = 0;
		ArrayList<LocalNotificationEntity> alarmEntities = fetcher.getAllNotifications();
		if(alarmEntities == null || alarmEntities.size() == 0)
			return 0;
		for(LocalNotificationEntity alarm : alarmEntities){
			int code = alarm.getRequestCode();
			if(cancelLocalNotification(code)){
				counts++;
			}
		}
		return counts;
	}
	
	/**
	 * Its value lies outside the weekday range 1 to 7, so it cannot be taken for a weekday.
	 */
	private static final int EVERY_DAY = 5236;
	/**
	 * Days in month 1 to 12 without leap years: February 28, odd months through July 31, even
	 * months from August 31; 8 gives 31, 9 gives 30.
	 */
	private int getTotalDay(int month){
		return month==2 ? 28 : (month<=7 ? (month%2!=0 ? 31 : 30) : (month%2==0 ? 31 : 30));
	}
}
