/*
 * Stand-in for the device's cloud-account service (com.aliyun.ams.tyid.TYIDManager), which another app on
 * the device runs. It keeps the device's one account: none until login is called (what that app's login
 * screen does; tests call it), then the account's id and nickname. getToken answers a logged-in account
 * with CODE_OK, its id, nickname and a kp, token and secret made for the asking app's key; else with
 * 40112 (log in again).
 */
package com.aliyun.ams.tyid;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.security.MessageDigest;

public class TYIDManager {

    private static final int CODE_ACCOUNT_LOGIN = 2;
    private static final int CODE_LOGIN_AGAIN = 40112;

    private static TYIDManager sInstance;
    private static String sAliyunId;
    private static String sNickName;

    private TYIDManager() {
    }

    public static synchronized TYIDManager get(Context context) {
        if (sInstance == null) {
            sInstance = new TYIDManager();
        }
        return sInstance;
    }

    /** The user logs in to the device's account (null id: logs out). */
    public static synchronized void login(String aliyunId, String nickName) {
        sAliyunId = aliyunId;
        sNickName = nickName;
    }

    public synchronized int getLoginState() {
        return sAliyunId == null ? TYIDConstants.CODE_ACCOUNT_LOGOUT : CODE_ACCOUNT_LOGIN;
    }

    public synchronized TYIDManagerFuture getToken(String service, String appKey, TYIDManagerCallback callback,
            Handler handler) {
        Bundle result = new Bundle();
        if (sAliyunId == null || !TYIDConstants.SERVICE_ALIYUN.equals(service) || appKey == null) {
            result.putInt(TYIDConstants.KEY_CODE, CODE_LOGIN_AGAIN);
            return new TYIDManagerFuture(result);
        }
        result.putInt(TYIDConstants.KEY_CODE, TYIDConstants.CODE_OK);
        result.putString(TYIDConstants.KEY_ALIYUNID, sAliyunId);
        result.putString(TYIDConstants.KEY_NICKNAME, sNickName);
        result.putString(TYIDConstants.KEY_KP, hex("kp", appKey).substring(0, 16));
        result.putString(TYIDConstants.KEY_OAUTH_TOKEN, hex("token", appKey));
        result.putString(TYIDConstants.KEY_OAUTH_SECRET, hex("secret", appKey));
        return new TYIDManagerFuture(result);
    }

    /** SHA-1 (hex) of what, the account and the app key. */
    private static String hex(String what, String appKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1")
                    .digest((what + ":" + sAliyunId + ":" + appKey).getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
