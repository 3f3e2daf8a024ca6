package com.ralnevan.android.utils;

import android.os.Bundle;

import java.net.URLDecoder;

/**
 * Reads the parameters of a (command) url.
 */
public class UrlUtils {

	private static final String TAG = "UrlUtils";

	/**
	 * The parameters of the query and of the fragment of url, decoded, as strings in a Bundle; a
	 * parameter without "=" is stored with the value "". A fragment parameter replaces a query
	 * parameter of the same name.
	 */
	public static Bundle parseUrl(String url) {
		Bundle bundle = new Bundle();
		if (url == null) {
			return bundle;
		}
		String query = null;
		String fragment = null;
		int hash = url.indexOf('#');
		String beforeFragment = url;
		if (hash >= 0) {
			fragment = url.substring(hash + 1);
			beforeFragment = url.substring(0, hash);
		}
		int q = beforeFragment.indexOf('?');
		if (q >= 0) {
			query = beforeFragment.substring(q + 1);
		}
		putParams(bundle, query);
		putParams(bundle, fragment);
		return bundle;
	}

	private static void putParams(Bundle bundle, String params) {
		if (params == null || params.length() == 0) {
			return;
		}
		for (String part : params.split("&")) {
			if (part.length() == 0) {
				continue;
			}
			int eq = part.indexOf('=');
			String key = eq >= 0 ? part.substring(0, eq) : part;
			String value = eq >= 0 ? part.substring(eq + 1) : "";
			bundle.putString(decode(key), decode(value));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			// a stray '%' that starts no escape: keep the text as it came
			MLog.w(TAG, "cannot decode " + s);
			return s;
		}
	}
}
