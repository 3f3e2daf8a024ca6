/*
 * A Volley response listener whose only action is saving cookies through VolleyManager; the
 * response value is ignored.
 */
package com.ralnevan.android.cn.nativelogin.http;

import android.content.Context;

import com.android.volley.Response;

public class MbgListener<T> implements Response.Listener<T> {

	private Context context;

	public MbgListener(Context context) {

		this.context = context;
	}

	@Override
	public void onResponse(T response) {
		VolleyManager.getInstance(context).saveCookie();
	}
}
