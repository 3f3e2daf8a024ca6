package com.ralnevan.android.utils;

import java.io.InputStream;

/**
 * HTTP helpers of the platform.
 */
public class HttpUtils {

	/**
	 * Answer of an HTTP request: the body as a stream or as text on success, a message on failure.
	 */
	public interface ResponseListener {
		void onSuccess(InputStream is);

		void onSuccess(String response);

		void onFail(String response);
	}
}
