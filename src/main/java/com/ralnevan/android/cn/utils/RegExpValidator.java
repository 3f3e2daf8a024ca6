package com.ralnevan.android.cn.utils;

import java.util.regex.Pattern;

/**
 * Input checks for the account name of the login screens: a phone number is all digits, an
 * e-mail address has the usual name@domain.tld form.
 */
public final class RegExpValidator {

	private static final Pattern NUMBER = Pattern.compile("^[0-9]+$");

	private static final Pattern EMAIL = Pattern.compile(
			"^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	private RegExpValidator() {
	}

	/**
	 * True when the text is one or more digits 0-9 and nothing else.
	 */
	public static boolean IsNumber(String str) {
		return str != null && NUMBER.matcher(str).matches();
	}

	/**
	 * True for an e-mail address such as name@example.com.
	 */
	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}
}
