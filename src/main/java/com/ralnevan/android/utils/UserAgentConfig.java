package com.ralnevan.android.utils;

/**
 * Which kind of SDK this client is, as sent in the SP_SDK_TYPE cookie ("&lt;target&gt;-android").
 */
public class UserAgentConfig {

	/** This client is the native (non-web) login SDK; the requests send sdk_type "native-android". */
	private static final String TARGET = "native";

	public String getTarget() {
		return TARGET;
	}
}
