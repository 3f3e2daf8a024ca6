/*
 * A plain mutable holder for a reply's type, token, user, login, URL and SMS fields, set and read
 * through get/set pairs. Its defaults matter when a setter is never called. The public type
 * constants name string values for sdkChkType, but nothing in the class checks the stored type
 * against them.
 */
package com.ralnevan.android.cn.nativelogin.model;

public class SdkChkResponse implements BaseType {
	public static final String TYPE_PLEASE_LOGIN = "please_login";
	public static final String TYPE_PLEASE_LOGIN_VIEW = "please_login_view";
	public static final String TYPE_PLEASE_REGIST = "please_regist";
	public static final String TYPE_VIEW_URL = "view_url";
	public static final String TYPE_BTN_URL = "btn_url";
	public static final String TYPE_TUTORIAL_LOGIN = "tutorial_login";
	public static final String TYPE_LOGIN_COMPLETE = "login_complete";
	public static final String TYPE_LOGIN_SSO = "sso_login";

	private String sdkChkType = null;
	private String token = null;
	private String userId = null;
	private String username = null;
	private String loginId = null;
	private String loginPassword = null;
	/**
	 * changeFlag has no getter and is read only through isModified. With the default "1",
	 * isModified is true until setChangeFlag changes it.
	 */
	private String changeFlag = "1"; // default -> modified
	/**
	 * Unlike the other fields, nakedFlag, strongChannel and redirectUrl have non-null defaults, so
	 * their getters return "0" or "" rather than null when unset.
	 */
	private String nakedFlag = "0";
	private String strongChannel = "";
	private String redirectUrl = "";
	private String btnURL = null;
	private String viewURL = null;
	private String smsSp = null;
	private String smsCnt = null;

	public String getBtnURL() {
		return btnURL;
	}
	public void setBtnURL(String btnURL) {
		this.btnURL = btnURL;
	}
	public String getViewURL() {
		return viewURL;
	}
	public void setViewURL(String viewURL) {
		this.viewURL = viewURL;
	}
	public String getSMSPhoneNumber() {
		return smsSp;
	}
	public void setSMSPhoneNumber(String smsSp) {
		this.smsSp= smsSp;
	}
	public String getSMSContent() {
		return smsCnt;
	}
	public void setSMSContent(String smsCnt) {
		this.smsCnt = smsCnt;
	}
	public String getSdkChkType() {
		return sdkChkType;
	}
	public void setSdkChkType(String _type) {
		this.sdkChkType = _type;
	}
	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getLoginId() {
		return loginId;
	}
	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}
	public String getLoginPassword() {
		return loginPassword;
	}
	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}
	/**
	 * Only "0" after trimming counts as unmodified. For example, null, "1" and "" all give true,
	 * while " 0 " gives false.
	 */
	public boolean isModified() {
		boolean isModified = true;
		if(null==changeFlag){
			return isModified;
		}
		if ("0".equals(changeFlag.trim())) {
			isModified = false;
		}
		return isModified;
	}
	public void setChangeFlag(String changeFlag) {
		this.changeFlag = changeFlag;
	}
	public String getNakedFlag() {
		return nakedFlag;
	}
	public void setNakedFlag(String nakedFlag) {
		this.nakedFlag = nakedFlag;
	}
	public String getStrongChannel() {
		return strongChannel;
	}
	public void setStrongChannel(String strongChannel) {
		this.strongChannel = strongChannel;
	}
	public String getRedirectUrl() {
		return redirectUrl;
	}
	public void setRedirectUrl(String redirectUrl) {
		this.redirectUrl = redirectUrl;
	}
}
