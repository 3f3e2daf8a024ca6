/*
 * Keeps one process-wide token string in a static field, which stays null until setToken runs.
 */
package com.ralnevan.android.cn;

public class MbgFacebook {

	private static String facebookToken = null;
	
	public static void setToken(String token) {
		facebookToken = token;
	}
	
	public static String getFaceBookToken() {
		return facebookToken;
	}
}
