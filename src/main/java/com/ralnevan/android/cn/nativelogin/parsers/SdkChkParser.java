/*
 * Builds an SdkChkResponse from an SDK check reply by copying eleven optional keys, each read with
 * getString and passed to its setter only when the key is present. No key is required, so an empty
 * object returns a response on which no setter was called. LoginTaskParser extends this class but
 * replaces parse entirely.
 */
package com.ralnevan.android.cn.nativelogin.parsers;

import com.ralnevan.android.cn.nativelogin.model.SdkChkResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkChkParser implements Parser<SdkChkResponse> {

	@Override
	public SdkChkResponse parse(JSONObject json) throws JSONException {
		SdkChkResponse obj = new SdkChkResponse();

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

		// The SMS pair is read only here; LoginTaskParser does not parse these two keys.
		if (json.has("sms_sp")) {
			obj.setSMSPhoneNumber(json.getString("sms_sp"));
		}

		if (json.has("sms_cnt")) {
			obj.setSMSContent(json.getString("sms_cnt"));
		}

		return obj;
	}
}
