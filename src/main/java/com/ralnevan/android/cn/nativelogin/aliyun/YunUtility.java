/*
 * Reads login settings from a bundled XML resource, then uses reflection on classes loaded by name
 * to ask a cloud-account service for the login state and account token data. All the work happens
 * during construction. initAppKey fills appKey, packageName and className from the first "yun"
 * start tag. The constructor then either hands off to doLogin or copies kp, token, secret,
 * aliyunId and nickName out of the service's result Bundle. Afterwards getYunInfo and the getters
 * only read those stored fields, and only the two setters change them.
 */
package com.ralnevan.android.cn.nativelogin.aliyun;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sydelix.alliance.utils.RalnevanResource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

// 利用的是xiaoyunmi.apk service进行云帐号管理
public class YunUtility {
    private static final String TAG = "YunUtility";
    /**
     * Stays null when the XML has no "yun" tag or the tag lacks an appkey attribute; the
     * constructor then returns before any service call, so every account field stays null too.
     */
    private String appKey = null;
    // 其他验证信息
    private String tyidId, kp, token, secret, aliyunId, nickName = null;
    /**
     * packageName and className name the component to relaunch after login. Both come only from
     * the "yun" tag, and doLogin does nothing unless both are non-null.
     */
    private String packageName = null;
    private String className = null;

    /**
     * Reads the appkey, package and class names from the "yun" tag of ralnevan_alliance, then asks
     * the TYID service for the login state. If logged out or initial it starts login, otherwise it
     * copies the account fields from the token result. Every reflective failure is caught and
     * logged, leaving the fields null.
     */
    public YunUtility(Activity activity) {
        Log.i(TAG, "@@YUNYunUtility");
        // 初始化获取app key
        this.initAppKey(activity);
        // Returning here skips the whole service lookup, so getYunInfo later reports only empty
        // strings, apart from appKey if setAppKey is used.
        if (this.appKey == null) {
            Log.i(TAG, "@@YUNYunUtility appkey is null");
            return;
        }
        // Classes are resolved by name through this class's loader, so there is no compile-time
        // reference to the account library; a missing class throws ClassNotFoundException, which
        // the catch at the end absorbs.
        try {
            // 通过反射，获得类、方法、参数及调用
            Class TYIDConstants_clazz = this.getClass().getClassLoader()
                    .loadClass("com.aliyun.ams.tyid.TYIDConstants");
            // 仅确认该类存在
            this.getClass().getClassLoader()
                    .loadClass("com.aliyun.ams.tyid.TYIDException");
            // 获取云帐号管理类
            Class TYIDManager_clazz = this.getClass().getClassLoader()
                    .loadClass("com.aliyun.ams.tyid.TYIDManager");
            // 获取云帐号管理类操作结果类
            Class TYIDManagerFuture_clazz = this
                    .getClass()
                    .getClassLoader()
                    .loadClass("com.aliyun.ams.tyid.TYIDManagerFuture");
            // The callback class is needed only to build the getToken parameter signature; the
            // call itself passes null for it.
            Class TYIDManagerCallback_clazz = this
                    .getClass()
                    .getClassLoader()
                    .loadClass("com.aliyun.ams.tyid.TYIDManagerCallback");
            // 获取TYIDManager实例类参数
            Method get = TYIDManager_clazz.getDeclaredMethod("get",
                    Context.class);
            // get is a static method, so Method.invoke ignores the receiver argument; a null
            // manager leads only to the log in the else branch.
            Object tyid = get.invoke(TYIDManager_clazz, activity);
            Log.i(TAG, tyid + "");
            if (tyid != null) {
                // 账号是否退出,如果是，弹出修直接出出登录画面
                Method getLoginState = TYIDManager_clazz
                        .getMethod("getLoginState");
                // The null argument array is accepted for a no-argument method, and the boxed
                // Integer is unboxed, so a null return would raise NullPointerException into the
                // catch.
                int status = (Integer) getLoginState.invoke(tyid, null);
                // 获取账号状态
                Field CODE_ACCOUNT_LOGOUT = TYIDConstants_clazz
                        .getDeclaredField("CODE_ACCOUNT_LOGOUT");
                // Static constants are read with get or getInt, where the object argument is
                // ignored; a missing constant throws NoSuchFieldException.
                Field CODE_ACCOUNT_INITIAL = TYIDConstants_clazz
                        .getDeclaredField("CODE_ACCOUNT_INITIAL");

                Log.i(TAG, "@@YUNstatus" + status);
                Log.i(TAG, "@@YUNCODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz)"
                        + CODE_ACCOUNT_INITIAL.getInt(TYIDConstants_clazz));
                Log.i(TAG, "@@YUNCODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz)"
                        + CODE_ACCOUNT_LOGOUT.getInt(TYIDConstants_clazz));

                // 如果未登录
                if (status == CODE_ACCOUNT_LOGOUT
                        .getInt(TYIDConstants_clazz)
                        || status == CODE_ACCOUNT_INITIAL
                                .getInt(TYIDConstants_clazz)) {
                    // Both the logged-out and the never-logged-in state go to the login screen;
                    // any other status value is treated as logged in.
                    Log.i(TAG, "@@YUNnot login");
                    // 执行登录
                    this.doLogin(activity);
                } else {
                    // 如果已经登录，获取云帐号信息
                    // 获取云帐号管理类的参数
                    Field SERVICE_ALIYUN = TYIDConstants_clazz
                            .getDeclaredField("SERVICE_ALIYUN");
                    // 获取云帐号管理的操作方法
                    Method getToken = TYIDManager_clazz.getDeclaredMethod(
                            "getToken", String.class, String.class,
                            TYIDManagerCallback_clazz, Handler.class);
                    // 取得该应用中云帐号是否有登录已存在，如果有取得其信息
                    Object result = getToken.invoke(tyid,
                            SERVICE_ALIYUN.get(TYIDConstants_clazz), appKey,
                            null, null);
                    // 获取云帐号管理返回的结果
                    Method getResult = TYIDManagerFuture_clazz
                            .getDeclaredMethod("getResult");
                    // getToken is called with no callback and no handler and returns a future-like
                    // object; getResult pulls its Bundle, which may be null.
                    Bundle bundle = (Bundle) getResult.invoke(result, null);
                    // 获取返回的值
                    if (bundle != null) {
                        Field KEY_CODE = TYIDConstants_clazz
                                .getDeclaredField("KEY_CODE");
                        Field CODE_OK = TYIDConstants_clazz
                                .getDeclaredField("CODE_OK");
                        Field KEY_KP = TYIDConstants_clazz
                                .getDeclaredField("KEY_KP");
                        Field KEY_OAUTH_TOKEN = TYIDConstants_clazz
                                .getDeclaredField("KEY_OAUTH_TOKEN");
                        Field KEY_OAUTH_SECRET = TYIDConstants_clazz
                                .getDeclaredField("KEY_OAUTH_SECRET");
                        Field KEY_ALIYUNID = TYIDConstants_clazz
                                .getDeclaredField("KEY_ALIYUNID");
                        Field KEY_NICKNAME = TYIDConstants_clazz
                                .getDeclaredField("KEY_NICKNAME");

                        // The code is read under the key name held in KEY_CODE. A code other than
                        // 40112 or CODE_OK leaves every account field null and logs nothing.
                        int rtnCode = bundle.getInt((String) KEY_CODE
                                .get(TYIDConstants_clazz));
                        // 返回码40112时重新登录
                        if (rtnCode == 40112) {
                            this.doLogin(activity);
                        } else if (rtnCode == CODE_OK
                                .getInt(TYIDConstants_clazz)) {
                            // Each value is looked up under the key name stored in its matching
                            // constant; Bundle.getString yields null for an absent key.
                            kp = bundle
                                    .getString((String) KEY_KP
                                            .get(TYIDConstants_clazz));
                            token = bundle
                                    .getString((String) KEY_OAUTH_TOKEN
                                            .get(TYIDConstants_clazz));
                            secret = bundle
                                    .getString((String) KEY_OAUTH_SECRET
                                            .get(TYIDConstants_clazz));
                            aliyunId = bundle
                                    .getString((String) KEY_ALIYUNID
                                            .get(TYIDConstants_clazz));
                            nickName = bundle
                                    .getString((String) KEY_NICKNAME
                                            .get(TYIDConstants_clazz));
                            // The three credential values are logged only as set or null, while
                            // aliyunId and nickName are logged in full.
                            Log.i(TAG, "@@YUNkp:" + (kp != null ? "<set>" : "null"));
                            Log.i(TAG, "@@YUNtoken:" + (token != null ? "<set>" : "null"));
                            Log.i(TAG, "@@YUNsecret:" + (secret != null ? "<set>" : "null"));
                            Log.i(TAG, "@@YUNaliyunId:" + aliyunId);
                            Log.i(TAG, "@@YUNnickName:" + nickName);
                        }
                    } else {
                        Log.i(TAG, "@@YUNbundle is null");
                    }
                }
            } else {
                Log.i(TAG, "@@YUNtyid is null");
            }

        } catch (Exception e) {
            Log.i(TAG, "@@YUN " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Starts the account login screen with an intent whose pending_intent extra is a MAIN intent
     * aimed at packageName/className, then finishes the activity and ends the process with
     * System.exit(0). Without both names it does nothing, and the constructor returns with null
     * account fields.
     */
    private void doLogin(Activity activity) {
        Log.i(TAG, "@@YUNdo login");
        if (this.packageName != null && this.className != null) {
            Intent intent = new Intent("com.aliyun.xiaoyunmi.action.AYUN_LOGIN",
                    Uri.parse(("yunmi://login/")));

            Intent pendingIntent = new Intent();
            pendingIntent.setClassName(this.packageName, this.className);
            pendingIntent.setAction("android.intent.action.MAIN");
            intent.putExtra("pending_intent", pendingIntent);
            activity.startActivity(intent);
            activity.finish();
            System.exit(0);
            ActivityManager manager = (ActivityManager) activity
                    .getSystemService(Activity.ACTIVITY_SERVICE);
            manager.killBackgroundProcesses(activity.getPackageName());
        }
    }

    /**
     * Walks the ralnevan_alliance XML one event at a time until the first start tag named "yun"
     * and copies its appkey, packagename and classname attributes; a missing attribute comes back
     * null. The parser advances only in the else branch, so break is the only exit after a match.
     * Reaching END_DOCUMENT without a match leaves all three fields null. Parse errors are logged,
     * and finally closes the parser in every case.
     */
    private void initAppKey(Context context) {
        Log.i(TAG, "@@YUNdo initAppKey");
        XmlResourceParser xrp = RalnevanResource.getInstance().getXmlForParser(
                "ralnevan_alliance");
        try {
            while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
                if (xrp.getEventType() == XmlResourceParser.START_TAG
                        && xrp.getName().equals("yun")) {
                    this.appKey = xrp.getAttributeValue(null, "appkey");
                    this.packageName = xrp.getAttributeValue(null,
                            "packagename");
                    this.className = xrp.getAttributeValue(null, "classname");
                    Log.i(TAG, "@@YUNappkey:" + appKey);
                    Log.i(TAG, "@@YUNpackageName:" + this.packageName);
                    Log.i(TAG, "@@YUNclassName:" + this.className);
                    break;
                } else {
                    xrp.next();
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "@@YUNdo initAppKey" + e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "@@YUNdo initAppKey" + e.toString());
            e.printStackTrace();
        } finally {
            xrp.close();
        }
    }

    /**
     * Builds JSON with the six keys kp, token, secret, aliyunid, nickname and appkey, each value
     * passed through filterEmptyString. For example, a null kp becomes "" and "  abc " becomes
     * "abc". The method returns the empty string only if JSONObject.put throws.
     */
    public String getYunInfo() {
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("kp", filterEmptyString(this.kp));
            jsonObject.put("token", filterEmptyString(this.token));
            jsonObject.put("secret", filterEmptyString(this.secret));
            jsonObject.put("aliyunid", filterEmptyString(this.aliyunId));
            jsonObject.put("nickname", filterEmptyString(this.nickName));
            jsonObject.put("appkey", filterEmptyString(this.appKey));

            return jsonObject.toString();

        } catch (JSONException e) {
        }
        return "";
    }

    public String getKp() {
        return this.kp;
    }

    public String getToken() {
        return this.token;
    }

    public String getSecret() {
        return this.secret;
    }

    public String getAliyunId() {
        return this.aliyunId;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getAppKey() {
        return this.appKey;
    }

    /**
     * Only later getAppKey and getYunInfo calls see the new value, because the constructor has
     * already used the one read from XML.
     */
    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAliyunId(String aliyunId) {
        this.aliyunId = aliyunId;
    }

    /**
     * Maps null to "" and otherwise trims leading and trailing whitespace, so an all-space value
     * also comes out as "".
     */
    public String filterEmptyString(String str) {

        if (str == null) {
            return "";
        }

        return str.trim();

    }
}
