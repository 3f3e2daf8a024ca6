/*
 * Holds the fields of a login response: user identity, tokens, app info, change flags, nested
 * advertising, credential and welcome objects, SMS settings and Facebook data. Apart from
 * isModified every member is a plain getter or setter, so unset strings and objects stay null and
 * unset ints stay 0. isModified reads only change_flag; chg_flg is a separate int that nothing
 * here consults.
 */
package com.ralnevan.android.cn.nativelogin.entity;

public class LoginResponseEntity {
    private String user_id;
    private String user_name;
    private String ralnevan_token;
    private String token;
    private String app_info;
    private String sdk_chk_type;
    /**
     * token and ralnevan_token are separate fields with separate accessors.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private String change_flag;

    public String getChange_flag() {
        return change_flag;
    }

    public void setChange_flag(String change_flag) {
        this.change_flag = change_flag;
    }

	public String getSdk_chk_type() {
		return sdk_chk_type;
	}

	public void setSdk_chk_type(String sdk_chk_type) {
		this.sdk_chk_type = sdk_chk_type;
	}

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getUser_name() {
        return user_name;
    }

    public void setRalnevan_token(String ralnevan_token) {
        this.ralnevan_token = ralnevan_token;
    }

    public String getRalnevan_token() {
        return ralnevan_token;
    }

    public void setApp_info(String app_info) {
        this.app_info = app_info;
    }

    public String getApp_info() {
        return app_info;
    }

    private AdvertisEntity advertise;
    private int chg_flg;

    public void setAdvertise(AdvertisEntity advertise) {
        this.advertise = advertise;
    }

    public AdvertisEntity getAdvertise() {
        return advertise;
    }

    /**
     * The setters store the nested objects by reference, so later changes to a passed object show
     * through the getters.
     */
    private CredentialsInfo credentialsInfo;
    private WelcomeInfo welcome_info;

    public void setChg_flg(int chg_flg) {
        this.chg_flg = chg_flg;
    }

    public int getChg_flg() {
        return chg_flg;
    }

    private int resume_pop_flag;

    public void setResume_pop_flag(int resume_pop_flag) {
        this.resume_pop_flag = resume_pop_flag;
    }

    public int getResume_pop_flag() {
        return resume_pop_flag;
    }

    public void setCredentialsInfo(CredentialsInfo credentialsInfo) {
        this.credentialsInfo = credentialsInfo;
    }

    public CredentialsInfo getCredentialsInfo() {
        return credentialsInfo;
    }

    public void setWelcome_info(WelcomeInfo welcome_info) {
        this.welcome_info = welcome_info;
    }

    public WelcomeInfo getWelcome_info() {
        return welcome_info;
    }

    /**
     * sms_sp and sms_cnt are both kept as strings, so a caller needing a number must parse sms_cnt
     * itself.
     */
    private String sms_sp;
    private String sms_cnt;
	private String wts_url;

    public void setSms_sp(String sms_sp) {
        this.sms_sp = sms_sp;
    }

    public String getSms_sp() {
        return sms_sp;
    }

    public void setSms_cnt(String sms_cnt) {
        this.sms_cnt = sms_cnt;
    }

    public String getSms_cnt() {
        return sms_cnt;
    }

	public void setWts_url(String wts_url) {
		this.wts_url = wts_url;
	}

	public String getWts_url() {
		return wts_url;
	}
	private String facebook_token;
	/**
	 * isfacebook is an int flag kept apart from facebook_token; setting the token does not change
	 * the flag.
	 */
	private int    isfacebook;
	public void setFacebook_token(String facebook_token){
		this.facebook_token=facebook_token;
	}
	public String getFacebook_token(){
		return facebook_token;
	}
	
	public void setIsfacebook(int isfacebook){
		this.isfacebook=isfacebook;
	}
	
	public int getIsfacebook(){
		return isfacebook;
	}
	
    /**
     * Treats the response as changed unless change_flag, after trimming, equals "0". For example,
     * null gives true, " 0 " gives false, and "1" or "" gives true.
     */
    public boolean isModified() {
        boolean ret = true;
        if (change_flag != null) {
            if ("0".equals(change_flag.trim())) {
                ret = false;
            }
        }
        return ret;
    }

}
