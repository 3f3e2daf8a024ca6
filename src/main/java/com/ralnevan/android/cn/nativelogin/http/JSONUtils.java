package com.ralnevan.android.cn.nativelogin.http;

import com.ralnevan.android.cn.nativelogin.model.BaseType;
import com.ralnevan.android.cn.nativelogin.parsers.Parser;
import com.ralnevan.android.cn.utils.RalnevanException;
import com.ralnevan.android.utils.MLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a util class which can process json response
 * 
 */
public class JSONUtils {
	private static final String TAG = "JSONUtils";

	/**
	 * A null, empty or whitespace-only body is parsed as an empty object, so the parser always
	 * receives a JSONObject; only malformed JSON becomes a RalnevanException.
	 */
	public static BaseType consume(Parser<? extends BaseType> parser,
			String data) throws RalnevanException {
		MLog.d(TAG, "http response: " + data);
		try {
			JSONObject obj;
			if (data != null && !"".equals(data.trim())) {
				obj = new JSONObject(data);
			} else {
				obj = new JSONObject();
			}
			return parser.parse(obj);
		} catch (JSONException e) {
			throw new RalnevanException("Error parsing JSON response: "
					+ e.getMessage());
		}
	}
}
