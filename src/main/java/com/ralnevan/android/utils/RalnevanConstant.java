package com.ralnevan.android.utils;

/**
 * Constants shared by the login flow.
 */
public class RalnevanConstant {

	/** Label of the timing split taken when a login request has been answered. */
	public static final String LOGIN_CONSUMING_TIME = "login consuming time";
}
