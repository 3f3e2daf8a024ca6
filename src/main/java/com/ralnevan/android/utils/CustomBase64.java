package com.ralnevan.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 of the collected start-up data sent to the server.
 */
public class CustomBase64 {

	/**
	 * Standard Base64 (with padding, no line breaks) of the UTF-8 bytes of data.
	 */
	public static String encode(String data) throws UnsupportedEncodingException {
		if (data == null) {
			return "";
		}
		return Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
	}
}
