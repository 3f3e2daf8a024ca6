/*
 * Supplies the login cookie, poll domain and notification app id that the poll service needs.
 * These come from the WebView cookie store and from common preferences through PreferencesUtils.
 * The save methods ignore empty values, so a stored value is never replaced by an empty one.
 * getLoginCookie writes back each cookie it finds, so later lookups can fall back to the stored
 * copy.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

public class PushUtility {

    public static final String TAG = "PushUtility";
    public static final String LOGIN_COOKIE = "RALNEVAN_LOGIN_COOKIE";
    public static final String SHARED_PREFERENCE_NAME = "push_service_preferences";
    public static final String POLL_DOMAIN = "RALNEVAN_POLL_DOMAIN";
    public static final String NOTIFICATION_APPID = "NOTIFICATION_APPID";

    public static final String COOKIE_LOGIN_KEY = "SP_LOGIN";

    /**
     * Scans the cookies of GlobalVAR.COOKIE_DOMAIN for SP_LOGIN, trimming each name and comparing
     * it case-insensitively. For example, "a=1; sp_login=abc" splits into "a=1" and "
     * sp_login=abc", and the second gives "abc"; the last match wins. When the cookie store
     * returns no string at all, "" comes back at once without the preference fallback. When no
     * cookie matches, or an exception occurs, the stored preference is used instead.
     */
    public static String getLoginCookie(Context context) {
        String loginCookie = "";
        try {
            // On older Android versions, CookieSyncManager.createInstance must run before
            // CookieManager is used.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieString = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
            if (cookieString == null) {
                return "";
            }
            String[] cookies = cookieString.split(";");
            for (String cookie : cookies) {
                // A name with no '=' fails on nameValue[1] and is caught below. A value that itself
                // contains '=' is cut at the first '='.
                String[] nameValue = cookie.split("=");
                if (COOKIE_LOGIN_KEY.equals(nameValue[0].trim().toUpperCase())) {
                    loginCookie = nameValue[1];
                }
            }

            MLog.d(TAG, "Zeno-- getLoginCookie:" + (TextUtils.isEmpty(loginCookie) ? "empty" : "found"));
        } catch (Exception e) {
            // cookie lookup failed; fall back to the stored cookie
            loginCookie = "";
        }

        String preferenceCookie = getLoginCookiePreference(context);
        if (TextUtils.isEmpty(loginCookie)) {
            if (TextUtils.isEmpty(preferenceCookie)) {
                loginCookie = "";
            } else {
                loginCookie = preferenceCookie;
                PushUtility.saveLoginCookiePreference(context, preferenceCookie);
            }
        } else {
            PushUtility.saveLoginCookiePreference(context, loginCookie);
        }
        return loginCookie;
    }

    public static String getNotificationAppId(Context context) {
        // The app id is the XMPP_APPID common preference; NotificationService skips polling while
        // it is empty.
        String appId = new PreferencesUtils(context).getCommonString("XMPP_APPID");

        MLog.d(TAG, "Zeno-- getNotificationAppId:" + appId);

        return appId;
    }

    public static void saveLoginCookiePreference(Context context, String loginCookie) {
        boolean isEmpty = TextUtils.isEmpty(loginCookie) ? true : false;

        if (!isEmpty) {
            new PreferencesUtils(context).setCommonString(LOGIN_COOKIE, loginCookie);
            MLog.d(TAG, "Zeno-- saveLoginCookie");
        }
    }

    public static String getLoginCookiePreference(Context context) {
        String loginCookie = new PreferencesUtils(context).getCommonString(LOGIN_COOKIE);

        MLog.d(TAG, "Zeno-- getLoginCookie:" + (TextUtils.isEmpty(loginCookie) ? "empty" : "found"));

        return loginCookie;
    }

    /**
     * NotificationService calls this on each poll with a non-empty COOKIE_DOMAIN. The stored value
     * is what it falls back to when the global is empty.
     */
    public static void savePollDomainPreference(Context context, String pollDomain) {
        boolean isEmpty = TextUtils.isEmpty(pollDomain) ? true : false;

        if (!isEmpty) {
            new PreferencesUtils(context).setCommonString(POLL_DOMAIN, pollDomain);
            MLog.d(TAG, "Zeno-- savePollDomain:" + pollDomain);
        }
    }

    public static String getPollDomainPreference(Context context) {
        String pollDomain = new PreferencesUtils(context).getCommonString(POLL_DOMAIN);

        MLog.d(TAG, "Zeno-- getPollDomain:" + pollDomain);

        return pollDomain;
    }
}
