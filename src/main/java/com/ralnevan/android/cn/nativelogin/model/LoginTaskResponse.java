package com.ralnevan.android.cn.nativelogin.model;

/**
 * The answer of a channel (alliance) login, as LoginTaskParser reads it: the sdk check answer plus
 * the OAuth token, its lifetime, the app info, the credentials JSON and the advertise data.
 */
public class LoginTaskResponse extends SdkChkResponse {

	private String authToken = null;
	private String authTokenSecret = null;
	private String expires = null;
	private String appInfo = null;
	private String resumeAdFlag = null;
	private String credentialsInfo = null;
	private String advertiseInfo = null;

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public void setAuthTokenSecret(String authTokenSecret) {
		this.authTokenSecret = authTokenSecret;
	}

	/** Token lifetime in seconds, as the text the server sent. */
	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public String getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(String appInfo) {
		this.appInfo = appInfo;
	}

	public void setResumeAdFlag(String resumeAdFlag) {
		this.resumeAdFlag = resumeAdFlag;
	}

	public String getCredentialsInfo() {
		return credentialsInfo;
	}

	public void setCredentialsInfo(String credentialsInfo) {
		this.credentialsInfo = credentialsInfo;
	}

	public String getAdvertiseInfo() {
		return advertiseInfo;
	}

	public void setAdvertiseInfo(String advertiseInfo) {
		this.advertiseInfo = advertiseInfo;
	}

	/**
	 * For the log: names what arrived, never the token values.
	 */
	@Override
	public String toString() {
		return "LoginTaskResponse{sdk_chk_type=" + getSdkChkType()
				+ ", user_id=" + getUserId()
				+ ", user_name=" + getUsername()
				+ ", token=" + (getToken() != null ? "***" : "null")
				+ ", oauth_token=" + (authToken != null ? "***" : "null")
				+ ", oauth_token_secret=" + (authTokenSecret != null ? "***" : "null")
				+ ", oauth_expires_in=" + expires
				+ ", app_info=" + (appInfo != null)
				+ ", credentialsInfo=" + (credentialsInfo != null)
				+ ", resume_pop_flag=" + resumeAdFlag
				+ ", view_url=" + getViewURL() + "}";
	}
}
