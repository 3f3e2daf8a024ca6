/*
 * Holds a single nested tracking-settings object; announcement and login response entities both
 * carry one.
 */
package com.ralnevan.android.cn.nativelogin.entity;

public class AdvertisEntity {
	private AftrackingEntity aftracking;

	public void setAftracking(AftrackingEntity aftracking){
		this.aftracking = aftracking;
	}
	
	public AftrackingEntity getAftracking(){
		return aftracking;
	}
	
}
