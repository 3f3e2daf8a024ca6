package com.sydelix.lcm.sdk.user;

import org.json.JSONObject;

/**
 * One account this device has logged in with (tools screen): its user id (lid), its name and
 * whether it is the current one (status 1) or not (status 0).
 */
public class IdBean {

	private final long mLid;
	private final String mNickname;
	private final int mStatus;

	public IdBean(long lid, String nickname, int status) {
		mLid = lid;
		mNickname = nickname == null ? "" : nickname;
		mStatus = status;
	}

	/**
	 * From an entry of the server's account list: {"lid","nickname","status"}.
	 */
	public static IdBean fromJson(JSONObject json) {
		long lid = 0;
		try {
			lid = Long.parseLong(json.optString("lid", "0").trim());
		} catch (NumberFormatException e) {
			lid = 0;
		}
		return new IdBean(lid, json.optString("nickname"), json.optInt("status"));
	}

	public long getLid() {
		return mLid;
	}

	public String getNickname() {
		return mNickname;
	}

	/** 1 for the account now logged in, 0 for the others. */
	public int getStatus() {
		return mStatus;
	}

	@Override
	public String toString() {
		return "IdBean{lid=" + mLid + ", nickname=" + mNickname + ", status=" + mStatus + "}";
	}
}
