/*
 * Stand-in for the device's cloud-account service library (com.aliyun.ams.tyid.TYIDConstants): the login
 * states, the service name and the keys and codes of a token result.
 */
package com.aliyun.ams.tyid;

public class TYIDConstants {

    public static final int CODE_ACCOUNT_INITIAL = 0;
    public static final int CODE_ACCOUNT_LOGOUT = 1;

    public static final String SERVICE_ALIYUN = "aliyun";

    public static final String KEY_CODE = "code";
    public static final int CODE_OK = 200;
    public static final String KEY_KP = "kp";
    public static final String KEY_OAUTH_TOKEN = "oauth_token";
    public static final String KEY_OAUTH_SECRET = "oauth_secret";
    public static final String KEY_ALIYUNID = "aliyun_id";
    public static final String KEY_NICKNAME = "nickname";

    private TYIDConstants() {
    }
}
