package com.ralnevan.android.cn.resumingad;

/**
 * State of the resuming advertisement. The ad library ships empty, so only the state the login
 * flow keeps is here: the screens reset counter, the announcement sets resumeAdFlag
 * (resume_pop_flag != 0), and a finished login sets isLoginComplete.
 */
public class CNAdController {

	/** Reset to 0 whenever a login screen is created. */
	public static int counter = 0;

	/** Whether the server allows a resuming advertisement. */
	public static boolean resumeAdFlag = false;

	/** Whether the login has completed. */
	public static boolean isLoginComplete = false;

	private CNAdController() {
	}
}
