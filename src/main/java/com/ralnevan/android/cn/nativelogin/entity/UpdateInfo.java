/*
 * Describes an available update: version, release note, download URL and MD5 string, plus integer
 * update, force and market flags. All members are plain accessors with no validation.
 */
package com.ralnevan.android.cn.nativelogin.entity;

public class UpdateInfo {
    private String  version;
    private String  release_note;
    private String  dl_url;
    private String md5;
    private int update;
    private int force_flag;
    /**
     * market_flag is the only field with a non-default initial value: it reads 1 until
     * setMarket_flag changes it, whereas update and force_flag start at 0.
     */
    private int market_flag = 1;

    public String getRelease_note() {
        return release_note;
    }
    public void setRelease_note(String release_note) {
        this.release_note = release_note;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getDl_url() {
        return dl_url;
    }
    public void setDl_url(String dl_url) {
        this.dl_url = dl_url;
    }
    public String getMd5() {
        return md5;
    }
    public void setMd5(String md5) {
        this.md5 = md5;
    }
    public int getUpdate() {
        return update;
    }
    public void setUpdate(int update) {
        this.update = update;
    }
    public int getForce_flag() {
        return force_flag;
    }
    public void setForce_flag(int force_flag) {
        this.force_flag = force_flag;
    }
    public int getMarket_flag() {
        return market_flag;
    }
    public void setMarket_flag(int market_flag) {
        this.market_flag = market_flag;
    }
}
