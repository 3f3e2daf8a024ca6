package com.ralnevan.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 and Base64 of request strings (the "str" parameter and its "sig").
 */
public class Encrypt {

	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static Encrypt sInstance;

	private Encrypt() {
	}

	public static synchronized Encrypt getInstance() {
		if (sInstance == null) {
			sInstance = new Encrypt();
		}
		return sInstance;
	}

	/**
	 * MD5 of the UTF-8 bytes of text as 32 lowercase hex digits; null for null text.
	 */
	public String encryptMD5(String text) {
		if (text == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return toHex(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			MLog.e("Encrypt", e.toString());
			return null;
		} catch (UnsupportedEncodingException e) {
			MLog.e("Encrypt", e.toString());
			return null;
		}
	}

	/**
	 * Standard Base64 (with padding, no line breaks) of the UTF-8 bytes of text; null for null text.
	 */
	public String encryptBase64(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			MLog.e("Encrypt", e.toString());
			return null;
		}
	}

	public static String toHex(byte[] bytes) {
		char[] out = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			out[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
			out[i * 2 + 1] = HEX[bytes[i] & 0x0f];
		}
		return new String(out);
	}
}
