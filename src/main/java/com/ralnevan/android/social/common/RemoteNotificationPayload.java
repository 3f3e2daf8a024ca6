package com.ralnevan.android.social.common;

/**
 * One notice to show the user: its text. The notice queue shows the text alone, so the id set
 * with it is not kept.
 */
public class RemoteNotificationPayload {

	private String mMessage;

	public void setId(String id) {
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
