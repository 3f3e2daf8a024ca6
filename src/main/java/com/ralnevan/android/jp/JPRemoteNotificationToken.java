package com.ralnevan.android.jp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The push token of this device as the server registers it
 * (social API COMMON_REMOTENOTIFICATION_UPDATE_TOKEN, key "token").
 */
public class JPRemoteNotificationToken {

	private final String mRegistrationId;
	private final String mDeviceId;
	private final String mAppIdentifier;
	private final String mType;

	/**
	 * @param registrationId the push registration id (or the device's address for the polling push)
	 * @param deviceId the hashed device id
	 * @param appIdentifier the game's identifier on the push service
	 * @param type the push service ("GCM", "C2DM")
	 */
	public JPRemoteNotificationToken(String registrationId, String deviceId, String appIdentifier,
			String type) {
		mRegistrationId = registrationId;
		mDeviceId = deviceId;
		mAppIdentifier = appIdentifier;
		mType = type;
	}

	/**
	 * {"registration_id":..,"device_id":..,"app_identifier":..,"type":..}
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("registration_id", mRegistrationId == null ? "" : mRegistrationId);
		obj.put("device_id", mDeviceId == null ? "" : mDeviceId);
		obj.put("app_identifier", mAppIdentifier == null ? "" : mAppIdentifier);
		obj.put("type", mType == null ? "" : mType);
		return obj;
	}
}
