/*
 * Turns a login-task JSON reply into a LoginTaskResponse by copying each known key that is
 * present, read as a string, into its matching setter. It replaces the SdkChkParser version
 * outright without calling it. So it repeats the nine keys the two share, from sdk_chk_type
 * through btn_url, skips sms_sp and sms_cnt, and adds ten more, such as the three OAuth values,
 * app_info and credentialsInfo. A missing key means its setter is never called, so an empty object
 * yields a response with nothing set.
 */
package com.ralnevan.android.cn.nativelogin.parsers;

import com.ralnevan.android.cn.nativelogin.model.LoginTaskResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returning LoginTaskResponse from parse is a covariant override, so LoginTaskResponse must be a
 * subtype of SdkChkResponse and this parser can stand wherever an SdkChkParser is expected.
 */
public class LoginTaskParser extends SdkChkParser {
	public static final String OAUTH_TOKEN = "oauth_token";
	public static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	public static final String OAUTH_EXPIRES_IN = "oauth_expires_in";
	public static final String APP_INFO = "app_info";

	@Override
	public LoginTaskResponse parse(JSONObject json) throws JSONException {
		LoginTaskResponse obj = new LoginTaskResponse();

		if (json.has("sdk_chk_type")) {
			obj.setSdkChkType(json.getString("sdk_chk_type"));
		}

		if (json.has("token")) {
			obj.setToken(json.getString("token"));
		}

		if (json.has("user_id")) {
			obj.setUserId(json.getString("user_id"));
		}

		if (json.has("user_name")) {
			obj.setUsername(json.getString("user_name"));
		}

		if (json.has("login_id")) {
			obj.setLoginId(json.getString("login_id"));
		}

		if (json.has("login_pw")) {
			obj.setLoginPassword(json.getString("login_pw"));
		}

		if (json.has("chg_flg")) {
			obj.setChangeFlag(json.getString("chg_flg"));
		}

		if (json.has("view_url")) {
			obj.setViewURL(json.getString("view_url"));
		}

		if (json.has("btn_url")) {
			obj.setBtnURL(json.getString("btn_url"));
		}

		if (json.has(OAUTH_TOKEN)) {
			obj.setAuthToken(json.getString(OAUTH_TOKEN));
		}

		if (json.has(OAUTH_TOKEN_SECRET)) {
			obj.setAuthTokenSecret(json.getString(OAUTH_TOKEN_SECRET));
		}

		if (json.has(OAUTH_EXPIRES_IN)) {
			obj.setExpires(json.getString(OAUTH_EXPIRES_IN));
		}

		if (json.has(APP_INFO)) {
			obj.setAppInfo(json.getString(APP_INFO));
		}

		if (json.has("resume_pop_flag")) {
			obj.setResumeAdFlag(json.getString("resume_pop_flag"));
		}

		if (json.has("credentialsInfo")) {
			obj.setCredentialsInfo(json.getString("credentialsInfo"));
		}

		if (json.has("advertise")) {
			obj.setAdvertiseInfo(json.getString("advertise"));
		}

		if (json.has("strong_channel")) {
			obj.setStrongChannel(json.getString("strong_channel"));
		}

		if (json.has("redirect_url")) {
			obj.setRedirectUrl(json.getString("redirect_url"));
		}

		if (json.has("naked_flag")) {
			obj.setNakedFlag(json.getString("naked_flag"));
		}
		return obj;
	}

}
