package com.ralnevan.android.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash helpers.
 */
public class Crypt {

	/**
	 * SHA-1 of the UTF-8 bytes of text, as 40 lowercase hex digits ("" for null).
	 */
	public static String sha1Hex(String text) {
		if (text == null) {
			return "";
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return Encrypt.toHex(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
