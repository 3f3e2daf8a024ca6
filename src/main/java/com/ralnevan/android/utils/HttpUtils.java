package com.ralnevan.android.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

	/**
	 * The whole stream as UTF-8 text; closes the stream.
	 */
	public static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
