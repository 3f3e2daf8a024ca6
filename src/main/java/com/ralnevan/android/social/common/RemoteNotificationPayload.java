package com.ralnevan.android.social.common;

/**
 * One notice to show the user: its text and an id.
 */
public class RemoteNotificationPayload {

	private String mId;
	private String mMessage;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}
}
