/*
 * Carries announcement settings as plain fields: type and channel strings, a redirect URL, integer
 * flags, update data and a nested advertise object. Field declarations are spread through the body
 * rather than grouped at the top, so check the whole class when adding one. No method validates or
 * derives anything. Unset strings and objects stay null, and unset ints stay 0.
 */
package com.ralnevan.android.cn.nativelogin.entity;

public class AnnouncementEntity {
	private String alliance_type;
	private String strong_channel;
	
	public void setAlliance_type(String alliance_type) {
		this.alliance_type = alliance_type;
	}
	public String getAlliance_type() {
		return alliance_type;
	}
	
	public void setStrong_channel(String strong_channel) {
		this.strong_channel = strong_channel;
	}
	public String getStrong_channel() {
		return strong_channel;
	}
	public String getSdk_chk_type() {
		return sdk_chk_type;
	}
	public void setSdk_chk_type(String sdk_chk_type) {
		this.sdk_chk_type = sdk_chk_type;
	}
	private String redirect_url;
	/**
	 * This force_flag is independent of the force_flag inside update_infor; setting one does not
	 * change the other.
	 */
	private int    force_flag;
	public void    setRedirect_url(String redirect_url) {
		this.redirect_url = redirect_url;
	}
	public String  getRedirect_url() {
		return redirect_url;
	}
	public void    setForce_flag(int force_flag) {
		this.force_flag = force_flag;
	}

	public int     getForce_flag() {
		return force_flag;
	}
	public void setResume_pop_flag(int resume_pop_flag) {
		this.resume_pop_flag = resume_pop_flag;
	}

	public int getResume_pop_flag() {
		return resume_pop_flag;
	}

	private int    resume_pop_flag;
	/**
	 * advertiseString and advertise are separate fields; setting the string form does not fill the
	 * object, and setting the object does not fill the string.
	 */
	private String advertiseString;
	private AdvertisEntity advertise;

	public String getNaked_flag() {
		return naked_flag;
	}
	public void setNaked_flag(String naked_flag) {
		this.naked_flag = naked_flag;
	}
	private String  naked_flag;
	public void setAdvertiseString(String advertiseString){
        this.advertiseString=advertiseString;
    }
    public String getAdvertiseString(){
        return advertiseString;
    }
	private UpdateInfo update_infor;
	/**
	 * update here is a String, while UpdateInfo keeps its own update as an int. setUpdate and
	 * setUpdate_infor do not touch each other.
	 */
	private String update;

	private String view_url;
	private String sdk_chk_type;

	public UpdateInfo getUpdate_infor() {
		return update_infor;
	}
	public void setUpdate_infor(UpdateInfo update_infor) {
		this.update_infor = update_infor;
	}
	
	public String getUpdate() {
		return update;
	}
	public void setUpdate(String update) {
		this.update = update;
	}

	public void setView_url(String view_url){
		this.view_url=view_url;
	}
	
	public String getView_url(){
		return view_url;
	}

	public void setAdvertise(AdvertisEntity advertise){
	        this.advertise=advertise;
	}
	
	public AdvertisEntity getAdvertise(){
	        return advertise;
	}
	
}
