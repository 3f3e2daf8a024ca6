/*
 * Static entry points that copy a RalnevanLocalNotification into a LocalNotificationEntity for a
 * one-shot, daily, delayed daily or weekly alarm and pass it to commit. commit checks title, text
 * and time, stores the entity, replacing any earlier entry with the same request code, and then
 * schedules it through RalnevanAlarmManager. The request code is the key shared by the stored
 * entry, the PendingIntent and the removal calls.
 */
package com.ralnevan.android.cn.localnotification;

import android.content.Context;

import com.ralnevan.android.cn.localnotification.db.DBFetcher;
import com.ralnevan.android.cn.localnotification.entity.LocalNotificationEntity;
import com.ralnevan.android.utils.MLog;

import java.util.Calendar;

public class RalnevanLocalNotificationManager {

	public static final String TAG="RalnevanLocalNotification";
	/**
	 * Must equal the value in RalnevanAlarmManager, which tells daily from weekly repeats by it.
	 */
	private static final int EVERY_DAY = 5236;
	/**
	 * Weekday constants are the Calendar values 1 to 7, the form RalnevanAlarmManager compares
	 * against DAY_OF_WEEK.
	 */
	public static final int EVERY_SUNDAY = Calendar.SUNDAY;
	public static final int EVERY_MONDAY = Calendar.MONDAY;
	public static final int EVERY_TUESDAY = Calendar.TUESDAY;
	public static final int EVERY_WEDNESDAY = Calendar.WEDNESDAY;
	public static final int EVERY_THURSDAY = Calendar.THURSDAY;
	public static final int EVERY_FRIDAY = Calendar.FRIDAY;
	public static final int EVERY_SATURDAY = Calendar.SATURDAY;
	
	/**
	 * With repeat false the alarm manager sets a single alarm, and only when the time is still
	 * ahead today in GMT+8.
	 */
	public static boolean setOnce(Context context, int requestCode ,RalnevanLocalNotification notify){
		LocalNotificationEntity entity = new LocalNotificationEntity() ;
		entity.setRepeat(false);
		entity.setRepeatTime(EVERY_DAY);
		entity.setRequestCode(requestCode);
		entity.setDelay(0);
		entity.setHour(notify.getHour());
		entity.setMinute(notify.getMinute());
		entity.setTitle(notify.getTitle());
		entity.setText(notify.getText());
		entity.setIconResourceId(notify.getIconResourceId());
		return commit(context, entity);
	}
	
	/**
	 * No delay, so the first alarm is the next hour:minute in GMT+8 and it repeats daily.
	 */
	public static boolean setRepeatingEveryDay(Context context,int requestCode,RalnevanLocalNotification notify){
		LocalNotificationEntity entity = new LocalNotificationEntity() ;
		entity.setRepeat(true);
		entity.setRepeatTime(EVERY_DAY);
		entity.setRequestCode(requestCode);
		entity.setDelay(0);
		entity.setHour(notify.getHour());
		entity.setMinute(notify.getMinute());
		entity.setTitle(notify.getTitle());
		entity.setText(notify.getText());
		entity.setIconResourceId(notify.getIconResourceId());
		return commit(context, entity);
	}
	
	/**
	 * The start date is today in the device's default zone unless an entry with this code is
	 * stored with a full date; a first call on 10 March with delay 3, repeated on 12 March, keeps
	 * 10 March as start and still fires first on 13 March.
	 */
	public static boolean setRepeatingEveryDay(Context context,int requestCode,RalnevanLocalNotification notify,int delayDay){
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		
		// 获得已经存储的通知的日期，若存在就以数据库中的值开始算起
		DBFetcher db = new DBFetcher(context);
		LocalNotificationEntity en = db.getNotificationByRequestCode(requestCode);
		if(en != null){
			// A zero part means the date was never set, since 0 is the unset default.
			if(en.getYear() != 0 && en.getMonth() != 0 && en.getDay() != 0){
				year = en.getYear();
				month = en.getMonth();
				day = en.getDay();
			}
		}
			
		LocalNotificationEntity entity = new LocalNotificationEntity() ;
		entity.setRepeat(true);
		entity.setRepeatTime(EVERY_DAY);
		entity.setRequestCode(requestCode);
		entity.setDelay(delayDay);
		entity.setHour(notify.getHour());
		entity.setMinute(notify.getMinute());
		entity.setTitle(notify.getTitle());
		entity.setText(notify.getText());
		entity.setIconResourceId(notify.getIconResourceId());
		entity.setYear(year);
		entity.setMonth(month);
		entity.setDay(day);
		return commit(context, entity);
	}
	
	/**
	 * 每周的某一天
	 * @param dayOfWeek
	 * @param notify
	 */
	public static boolean setRepeatingDayOfWeek(Context context , int requestCode , int dayOfWeek, RalnevanLocalNotification notify){
		LocalNotificationEntity entity = new LocalNotificationEntity() ;
		entity.setRepeat(true);
		entity.setRepeatTime(dayOfWeek);
		entity.setRequestCode(requestCode);
		entity.setDelay(0);
		entity.setHour(notify.getHour());
		entity.setMinute(notify.getMinute());
		entity.setTitle(notify.getTitle());
		entity.setText(notify.getText());
		entity.setIconResourceId(notify.getIconResourceId());
		return commit(context, entity);
	}
	
	/**
	 * 添加定时对象的入口
	 * @param context
	 * @param localEntity
	 * @return 是否添加成功
	 */
	private static boolean commit(Context context,  LocalNotificationEntity localEntity){
		if(localEntity.getTitle() == null || localEntity.getTitle().equals("")){
			MLog.e(TAG,"通知的标题没有设置");
			return false;
		}
		if(localEntity.getText() == null || localEntity.getText().equals("")){
			MLog.e(TAG,"通知的内容没有设置");
			return false;
		}
			
		// Only negative values are rejected; the upper range is kept by the modulo in
		// setStartTime.
		if( localEntity.getHour()< 0  || localEntity.getMinute()<0 ){
			MLog.e(TAG,"开始时间设置错误");
			return false;
		}
		// 首先将这个对象存储起来，以方便取消定时
		DBFetcher fetcher = new DBFetcher(context);
		fetcher.saveNotificationEntity(localEntity);
		
		RalnevanAlarmManager alarmManager = new RalnevanAlarmManager(context);
		alarmManager.setLocalNotification(localEntity);
		// true means validation passed; the save result is not consulted.
		return true;
	}
	
	/**
	 * 根据请求号 requestCode 来取消定时的任务
	 * @param context
	 * @param requestCode
	 * @return 是否从数据库移除成功
	 */
	public static boolean removeLocalNotification(Context context,int requestCode){
		RalnevanAlarmManager alarmManager = new RalnevanAlarmManager(context);
		return alarmManager.cancelLocalNotification(requestCode);
	}
	
	/**
	 * 清除所有定时通知，如果代码中生成多个定时通知对象，这里可以一键清除。
	 * 调用了这个函数后，里面的定时任务都会被取消。
	 * @param context
	 * @return 移除的通知数
	 */
	public static int removeAllNotification(Context context){
		RalnevanAlarmManager alarmManager = new RalnevanAlarmManager(context);
		return alarmManager.removeAllNotification();
	}
	
}
