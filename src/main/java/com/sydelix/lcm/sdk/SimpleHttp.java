/*
 * Runs an HTTP GET or a POST without a body on a new background thread and hands the result to the
 * callback on the main thread. get and post both go through request, which opens the connection,
 * sends the request, reads the whole body whatever the status, and posts onResponse, or onFailure
 * on an IOException, to a main-looper Handler. The connection is disconnected at the end in every
 * case.
 */
package com.sydelix.lcm.sdk;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP requests of the facade (tools, real-name, announcement): run on a background thread,
 * answered on the main thread.
 */
final class SimpleHttp {

	private static final String TAG = "SimpleHttp";
	private static final int TIMEOUT_MS = GlobalVAR.CONNECTION_TIMEOUT_SEC;

	interface Callback {
		/** The server answered (any status). */
		void onResponse(int status, String body);

		/** The server could not be reached. */
		void onFailure(IOException e);
	}

	private SimpleHttp() {
	}

	static void get(String url, Callback callback) {
		request("GET", url, callback);
	}

	/** A POST without body (its values travel in the url). */
	static void post(String url, Callback callback) {
		request("POST", url, callback);
	}

	private static void request(final String method, final String url, final Callback callback) {
		// The Handler is bound to the main looper, not the caller's, so callbacks reach the main
		// thread whichever thread calls get or post.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread("lcm-http") {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					MLog.d(TAG, method + " " + url);
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod(method);
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					// Redirects are not followed, so a 3xx status comes back through onResponse
					// with its own body.
					conn.setInstanceFollowRedirects(false);
					if (GlobalVAR.userAgent != null) {
						conn.setRequestProperty("User-Agent", GlobalVAR.userAgent);
					}
					if ("POST".equals(method)) {
						conn.setDoOutput(true);
						// A fixed length of zero, with the output stream opened and closed at
						// once, sends the POST with an empty body.
						conn.setFixedLengthStreamingMode(0);
						conn.getOutputStream().close();
					}
					final int status = conn.getResponseCode();
					// From status 400 up the server's body is in the error stream, so such answers
					// still reach onResponse instead of failing.
					InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
					// A missing stream gives an empty body rather than null.
					final String body = in == null ? "" : HttpUtils.readAll(in);
					MLog.d(TAG, method + " " + url + " -> " + status + " " + body);
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onResponse(status, body);
						}
					});
				} catch (final IOException e) {
					MLog.e(TAG, method + " " + url + " failed: " + e);
					main.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(e);
						}
					});
				} finally {
					// conn is still null when new URL or openConnection throws, so there is
					// nothing to disconnect.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}.start();
	}

}
