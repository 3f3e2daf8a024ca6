/*
 * Plain holder for three tracking strings, each with a getter and a setter. Nothing validates
 * them, and any field that is never set stays null.
 */
package com.ralnevan.android.cn.nativelogin.entity;

public class AftrackingEntity {
	private String aftracking;
	private String aftracking_id;
	private String aftracking_secret;
	
	public void  setAftracking(String aftracking){
		this.aftracking=aftracking;
	}
	public String getAftracking(){
		return aftracking;
	}
	
	public void  setAftracking_id(String aftracking_id){
		this.aftracking_id=aftracking_id;
	}
	public String getAftracking_id(){
		return aftracking_id;
	}
	public void  setAftracking_secret(String aftracking_secret){
		this.aftracking_secret=aftracking_secret;
	}
	public String getAftracking_secret(){
		return aftracking_secret;
	}
}
