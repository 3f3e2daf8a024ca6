/*
 * Checked exception that carries a message plus an optional extra string; the extra stays null
 * when the one-argument constructor is used.
 */
package com.ralnevan.android.cn.utils;

public class RalnevanException extends Exception{
	private static final long serialVersionUID = 1L;

	private String mExtra;
	
	public RalnevanException(String message){
		super(message);
	}
	
	public RalnevanException(String message, String extra) {
		super(message);
		mExtra = extra;
	}

	public String getExtra(){
		return mExtra;
	}

}
