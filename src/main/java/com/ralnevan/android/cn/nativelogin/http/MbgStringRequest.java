package com.ralnevan.android.cn.nativelogin.http;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Volley GET request of the login APIs that answers the body as text. VolleyManager sets its
 * User-Agent and Cookie headers before queueing it. A login answer is never taken from the cache,
 * and the request is not sent twice (a repeated one-click call would make a second account); it
 * waits as long as the other http clients of the flow.
 */
public class MbgStringRequest extends StringRequest {

	private static final String TAG = "MbgStringRequest";

	private Map<String, String> headers;

	public MbgStringRequest(String url, Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, url, listener, errorListener);
		setShouldCache(false);
		setRetryPolicy(new DefaultRetryPolicy(GlobalVAR.SO_TIMEOUT_SEC, 0,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
	}

	/**
	 * The body is read in the charset the response names, UTF-8 when it names none.
	 */
	@Override
	protected Response<String> parseNetworkResponse(NetworkResponse response) {
		String parsed;
		try {
			parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			parsed = new String(response.data);
		}
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	/**
	 * Sets one request header; a null value removes it. Once any header is set, getHeaders returns
	 * only these.
	 */
	public void setHeader(String key, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		if (value == null) {
			headers.remove(key);
		} else {
			headers.put(key, value);
		}
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		if (headers == null) {
			return super.getHeaders();
		}
		MLog.v(TAG, "has header");
		return headers;
	}
}
