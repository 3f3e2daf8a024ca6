package com.ralnevan.android.cn.localnotification.entity;

import java.io.Serializable;

/**
 * One scheduled local notification as stored in the notification database (keyed by requestCode):
 * its content, fire time, repeat rule and, for a delayed daily repeat, the date it was set up.
 * Plain fields only, so the object store can keep it; left at their defaults (0, false, null)
 * fields take no part in a query by example.
 */
public class LocalNotificationEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	private int requestCode;
	private String title;
	private String text;
	private int iconResourceId;
	private int hour;
	private int minute;
	/** true for a repeating notification, false for one that fires once */
	private boolean repeat;
	/** the repeat rule: every day (RalnevanLocalNotificationManager's EVERY_DAY) or a Calendar weekday */
	private int repeatTime;
	/** days the first firing of a daily repeat waits, counted from year/month/day */
	private int delay;
	private int year;
	/** 1 to 12 */
	private int month;
	private int day;

	public int getRequestCode() {
		return requestCode;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}

	public void setIconResourceId(int iconResourceId) {
		this.iconResourceId = iconResourceId;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public boolean getRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public int getRepeatTime() {
		return repeatTime;
	}

	public void setRepeatTime(int repeatTime) {
		this.repeatTime = repeatTime;
	}

	public int getDelay() {
		return delay;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}
}
