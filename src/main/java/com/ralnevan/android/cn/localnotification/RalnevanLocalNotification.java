/*
 * Holds the daily start time, title, text and icon resource id that the manager copies into a
 * stored entity.
 */
package com.ralnevan.android.cn.localnotification;

import com.sydelix.alliance.utils.RalnevanResource;

public class RalnevanLocalNotification {
	private int hour;
	private int minute;
	private int iconResourceId;
	private String text;
	private String title;
	
	/**
	 * Values wrap by modulo, so 25:61 becomes 1:01; negative input stays negative, since Java's %
	 * keeps the sign, and commit then rejects it.
	 */
	public void setStartTime(int hour , int minute ){
		this.hour = hour%24 ;
		this.minute = minute % 60 ;
	}
	
	public void setNotification(String title ,String text){
		this.text = text ;
		this.title = title ;
		// Uses the drawable named ralnevan_icon as the default icon.
		this.iconResourceId = RalnevanResource.getInstance().getDrawableForId("ralnevan_icon");
	}
	
	public void setNotification(String title ,String text ,int iconResourceId){
		this.text = text ;
		this.title = title ;
		this.iconResourceId = iconResourceId;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}

	public int getIconResourceId() {
		return iconResourceId;
	}
	
	
}
