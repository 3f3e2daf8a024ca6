package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error of the platform: a code (a web view error code, an HTTP status or a server error code)
 * and its description.
 */
public class Error {

	private int mCode;
	private String mDescription;

	public Error() {
		this(0, "");
	}

	public Error(int code, String description) {
		mCode = code;
		mDescription = description;
	}

	public int getCode() {
		return mCode;
	}

	public void setCode(int code) {
		mCode = code;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	/**
	 * {"code":..,"description":".."}
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("code", mCode);
		obj.put("description", mDescription == null ? "" : mDescription);
		return obj;
	}

	@Override
	public String toString() {
		return "Error(code=" + mCode + ", description=" + mDescription + ")";
	}
}
