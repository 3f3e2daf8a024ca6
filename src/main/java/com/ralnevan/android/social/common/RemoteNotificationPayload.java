package com.ralnevan.android.social.common;

import java.util.HashMap;
import java.util.Map;

/**
 * One notice to show the user: its text, an id and extra values (e.g. "_mUrl", a page to open).
 */
public class RemoteNotificationPayload {

	private String mId;
	private String mMessage;
	private Map<String, String> mExtras = new HashMap<String, String>();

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

	public Map<String, String> getExtras() {
		return mExtras;
	}

	public void setExtras(Map<String, String> extras) {
		mExtras = extras == null ? new HashMap<String, String>() : extras;
	}
}
