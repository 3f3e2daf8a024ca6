/*
 * A Volley request that decodes the body with Gson into the given class, optionally reading only
 * one top-level member named by the key. The shorter constructors chain to the full one,
 * defaulting to GET with no body. Headers added through setHeader replace Volley's defaults
 * entirely.
 */
package com.ralnevan.android.cn.nativelogin.http;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.ralnevan.android.utils.MLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class MbgJsonRequest<T> extends JsonRequest<T> {

	private final String TAG = "MyJsonRequest";
	private Gson gson;
	private Class<T> clazz;
	/**
	 * When non-null, only this top-level member is decoded. For example, key "data" with body
	 * {"data":{...},"code":0} decodes just the inner object.
	 */
	private String mKey;
	private Map<String, String> headers;

	public MbgJsonRequest(String url, Class<T> clazz,
			Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		this(url, null, clazz, listener, errorListener);
	}

	public MbgJsonRequest(String url, String key,
			Class<T> clazz,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		
		this(Method.GET, url, null, key, clazz, listener, errorListener);

	}
	public MbgJsonRequest(int method,String url,String postData,String key,
			Class<T> clazz,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		
		super(method, url, postData, listener, errorListener);

		this.clazz = clazz;
		this.mKey = key;
		gson = new Gson();
		MLog.v(TAG, "Alder-- MyJsonRequest init");
		

	}

	/**
	 * The body is decoded with the charset from the headers. An encoding or JSON syntax failure
	 * becomes a ParseError. A missing key member passes null to Gson, which yields a null result.
	 */
	@Override 
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		Response<T> result = null;
		try {
			String jsonStr = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));
			MLog.d(TAG, "Alder-- parseNetworkResponse response: " + response);

			T obj = null;
			if (mKey == null) {
				obj = gson.fromJson(jsonStr, clazz);
			} else {

				JsonObject jsonObj = gson.fromJson(jsonStr, JsonObject.class);

				obj = gson.fromJson(jsonObj.get(mKey), clazz);
			}

			result = Response.success(obj,
					HttpHeaderParser.parseCacheHeaders(response));

		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			result = Response.error(new ParseError(e));
		}
		return result;
	}

	/**
	 * The map is created on the first call; a later call with the same key overwrites the earlier
	 * value.
	 */
	public void setHeader(String key, String value) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(key, value);
	}

	/**
	 * Once any header is set, only the custom map is returned; Volley's default headers are not
	 * merged in.
	 */
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		Map<String, String> tmpHeader;
		if (headers == null) {
			tmpHeader = super.getHeaders();
		} else {
			MLog.v(TAG, "Alder-- has header");
			tmpHeader = headers;
		}

		return tmpHeader;
	}
}
