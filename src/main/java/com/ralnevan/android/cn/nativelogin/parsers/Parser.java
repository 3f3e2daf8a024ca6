/*
 * Common contract for turning one JSONObject into a model object of a BaseType subtype.
 */
package com.ralnevan.android.cn.nativelogin.parsers;

import com.ralnevan.android.cn.nativelogin.model.BaseType;

import org.json.JSONException;
import org.json.JSONObject;

public interface Parser<T extends BaseType> {
	public T parse(JSONObject obj) throws JSONException;
}
