/*
 * Holds path suffixes for SDK API and web endpoints, plus getters that join a host from
 * ServerConfig with a path. The host lookups swallow SDKException and return null. The API getters
 * turn a null SSL host into an SDKException, so a missing host is reported instead of producing a
 * URL that begins with "null". Only the API_ paths have getters here.
 */
package com.ralnevan.android.cn.nativelogin.model;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;

public class ApiConstants {
    /**
     * 所有API地址
     */
    // API_
    public static final String API_CHECK_ANNOUNCEMENT = "/_check_announcement_android";

    public static final String API_SDK_SSO_AUTH = "/_sdk_sso_auth_android";

    public static final String API_SDK_CHECK_STATUS = "/_sdk_check_status_android";

    public static final String API_ONECLICK = "/_oneclick_android";
    public static final String API_API_LOGIN = "/_api_login_android";

    // WEB_
    public static final String WEB_EMAIL_REGIST = "/_email_regist_api_android";

    public static final String WEB_QQ_LOGIN = "/_t_weibo_weak_guide_android";

    public static final String WEB_FACEBOOK_LOGIN = "/_t_facebook_weak_guide_android";

    public static final String WEB_YAHOO_LOGIN = "/_t_yahoo_weak_guide_android";

    public static final String WEB_SINA_LOGIN = "/_s_weibo_weak_guide_android";

    public static final String WEB_SNS_LOGIN = "/_sns_login_top";

    public static final String WEB_CS_INFO = "/_cs_info";

    public static final String WEB_PHONE_REGIST = "/_phone_regist_page_android";

    public static final String WEB_PSCHG_STRONG_SEND = "/_pschg_strong_send";

    /**
     * 获取基本域名
     */
    public static String getBaseHostUrl() {
        // Stays null if ServerConfig throws, and the exception is only printed.
        String baseHostUrl = null;
        try {
            baseHostUrl = ServerConfig.getInstance().getWebUrl();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return baseHostUrl;
    }

    public static String getSslHostUrl() {
        String sslHostUrl = null;
        try {
            sslHostUrl = ServerConfig.getInstance().getSslWebUrl();
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return sslHostUrl;
    }

    public static String getCheckAnnouncementApi() throws SDKException {
        if (getSslHostUrl() == null) {
            throw new SDKException("ssl host is null");
        }
        return getSslHostUrl() + API_CHECK_ANNOUNCEMENT;
    }

    public static String getSdkSsoAuthApi() throws SDKException {
        if (getSslHostUrl() == null) {
            throw new SDKException("ssl host is null");
        }
        return getSslHostUrl() + API_SDK_SSO_AUTH;
    }

    public static String getSdkCheckStatusApi() throws SDKException {
        if (getSslHostUrl() == null) {
            throw new SDKException("ssl host is null");
        }
        return getSslHostUrl() + API_SDK_CHECK_STATUS;
    }

    public static String getOneclickApi() throws SDKException {
        if (getSslHostUrl() == null) {
            throw new SDKException("base host is null");
        }
        return getSslHostUrl() + API_ONECLICK;
    }

    public static String getApiLoginApi() throws SDKException {
        if (getSslHostUrl() == null) {
            throw new SDKException("base host is null");
        }
        return getSslHostUrl() + API_API_LOGIN;
    }
}
