/*
 * Builds the query strings and URLs that the native login flow sends to the server. Each
 * constructor copies device and app values from GlobalVAR and Utility into fields and joins them
 * with buildStrParameters. It stores the Utility.buildBase64 result as encodedParams and the
 * Utility.buildMD5 result of that as sig. The request getters append str, sig and other fields to
 * an API address, and getLoginRequestParams also adds OAuth parameters built from the
 * LoginController credentials. Because encodedParams and sig are set only in the constructors,
 * later changes to GlobalVAR or the token need a new instance.
 */
package com.ralnevan.android.cn.nativelogin.model;

import android.content.Context;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestUtils {
	private final static String TAG = "RequestUtis";
	
	// ---------device info---------
	private String imsi = null;
	private String imei = null;
	private String mac = null;
	private String token = null;
	private String affcode = null;
	private String appVersion = null;
	private String gameId = null;
	private int deviceId = 0;
	private String deviceName = null;
	private String carrier = null;
	private String netstate = null;
	private String platformOs = null;
	private String platformOsVersion = null;
	private String androidId = null;
	private String serialno = null;
	private String bundle_id = null;
	/**
	 * The constructors URL-encode sdk_type in place before login URLs append it.
	 */
	private String sdk_type = "native-android";
	// ---------request info at 'str' ---------
	private String name = null;
	private String pwd = null;
	private String encodedParams = null;
	private String sig = null;

	// ---------context---------
	private Context context;

	/**
	 * Device-only variant: name and pwd stay null, so encodedParams carries no login fields.
	 */
	public RequestUtils(Context _context) {
		this.context = _context;
		token = Utility.getToken();
		netstate = Utility.getNetworkState(this.context);
		imsi = GlobalVAR.imsi;
		imei = GlobalVAR.imei;
		mac = GlobalVAR.mac;
		deviceId = GlobalVAR.deviceId;
		deviceName = GlobalVAR.deviceName;
		carrier = GlobalVAR.carrier;
		platformOs = GlobalVAR.platformOs;
		platformOsVersion = GlobalVAR.platformOsVersion;
		affcode = GlobalVAR.affcode;
		appVersion = GlobalVAR.appVersion;
		gameId = GlobalVAR.gameId;
		androidId = GlobalVAR.androidId;
		serialno = GlobalVAR.serialno;
		name = null;
		pwd = null;
		// Stays empty if URL encoding fails, and bundle_id is then sent as an empty value.
		String packageName = "";
		try {
			sdk_type = URLEncoder
					.encode(sdk_type, "UTF-8");
			packageName = URLEncoder.encode(context.getPackageName(),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, e.toString());
		}
		bundle_id = packageName;
		// Every field that buildStrParameters reads must already be assigned here, or null values
		// get built into encodedParams and sig. sig is derived from encodedParams, so the two
		// lines must stay in this order.
		encodedParams = Utility.buildBase64(buildStrParameters());
		sig = Utility.buildMD5(encodedParams);
	}

	/**
	 * Same as the one-argument constructor, except that _name and _pwd are kept and go into
	 * encodedParams and sig when both are non-null.
	 */
	public RequestUtils(Context _context, String _name, String _pwd) {
		this.context = _context;
		token = Utility.getToken();
		netstate = Utility.getNetworkState(this.context);
		imsi = GlobalVAR.imsi;
		imei = GlobalVAR.imei;
		mac = GlobalVAR.mac;
		deviceId = GlobalVAR.deviceId;
		deviceName = GlobalVAR.deviceName;
		carrier = GlobalVAR.carrier;
		platformOs = GlobalVAR.platformOs;
		platformOsVersion = GlobalVAR.platformOsVersion;
		affcode = GlobalVAR.affcode;
		appVersion = GlobalVAR.appVersion;
		gameId = GlobalVAR.gameId;
		androidId = GlobalVAR.androidId;
		serialno = GlobalVAR.serialno;
		name = _name;
		pwd = _pwd;
		String packageName = "";
		try {
			sdk_type = URLEncoder
					.encode(sdk_type, "UTF-8");
			packageName = URLEncoder.encode(context.getPackageName(),
					"UTF-8");
		} catch (UnsupportedEncodingException e) {
			MLog.e(TAG, e.toString());
		}
		bundle_id = packageName;
		encodedParams = Utility.buildBase64(buildStrParameters());
		sig = Utility.buildMD5(encodedParams);
	}

	/**
	 * Joins the field values into key=value pairs separated by '&' and passes each string through
	 * Utility.toParamStr. device_id is appended as the raw int, so an unset id gives
	 * "device_id=0".
	 */
	public String buildStrParameters() {

		String str = "";
		str += "imsi=";
		str += Utility.toParamStr(imsi);
		str += "&imei=";
		str += Utility.toParamStr(imei);
		str += "&mac=";
		str += Utility.toParamStr(mac);
		str += "&token=";
		str += Utility.toParamStr(token);
		str += "&aff_code=";
		str += Utility.toParamStr(affcode);
		str += "&app_ver=";
		str += Utility.toParamStr(appVersion);
		str += "&game_id=";
		str += Utility.toParamStr(gameId);
		str += "&device_id=";
		str += deviceId;
		str += "&devicename=";
		str += Utility.toParamStr(deviceName);
		str += "&carrier=";
		str += Utility.toParamStr(carrier);
		str += "&netstate=";
		str += Utility.toParamStr(netstate);
		str += "&os=";
		str += Utility.toParamStr(platformOs);
		str += "&osver=";
		str += Utility.toParamStr(platformOsVersion);
		str += "&android_id=";
		str += Utility.toParamStr(androidId);
		str += "&serialno=";
		str += Utility.toParamStr(serialno);

		// In the login branch logStr is copied after login_id and before login_pw is added, so the
		// logged line ends in "&login_pw=***" rather than the value.
		String logStr = str;
		if (name != null && pwd != null) {
			str += "&login_id=";
			str += Utility.toParamStr(name);
			logStr = str;
			str += "&login_pw="; // pwd
			str += Utility.toParamStr(pwd);
			// keep the password out of the log
			logStr += "&login_pw=***";
		}
		MLog.d(TAG, "Gobby-- Str:" + logStr);

		return str;
	}

	public String getStr() {
		return encodedParams;
	}

	public String getSig() {
		return sig;
	}

	/**
	 * Returns null when ApiConstants throws SDKException. Values are appended as stored, without
	 * toParamStr.
	 */
	public String getCheckAnnouncementRequest() {
		StringBuilder url = new StringBuilder();
		try {
			url.append(ApiConstants.getCheckAnnouncementApi()); 
			url.append("?aff_code=").append(affcode);
			url.append("&game_id=").append(gameId);
			url.append("&version=").append(appVersion);
			url.append("&str=").append(encodedParams);
			url.append("&sig=").append(sig);
			return url.toString();
		} catch (SDKException e) {
			return null;
		}
	}

	/**
	 * The OAuth part is computed over the bare API address before the query is appended. If the
	 * lookup throws, url stays null and null is returned. The next three getters follow the same
	 * pattern.
	 */
	public String getSdkSsoAuthRequest() {
		String url = null;
		try {
			url = ApiConstants.getSdkSsoAuthApi();
			url += getLoginRequestParams(url);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public String getSdkCheckStatusRequest() {
		String url = null;
		try {
			url = ApiConstants.getSdkCheckStatusApi();
			url += getLoginRequestParams(url);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public String getOneclickRequest() {
		String url = null;
		try {
			url = ApiConstants.getOneclickApi();
			url += getLoginRequestParams(url);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		MLog.d(TAG, "Gobby-- oneclick request: "+url);
		return url;
	}

	public String getApiLoginRequest() {
		String url = null;
		try {
			url = ApiConstants.getApiLoginApi();
			url += getLoginRequestParams(url);
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * Returns only the relative path plus parameters, while the OAuth part is computed against
	 * GlobalVAR.API_SERVER joined with that path. The path getters below work the same way.
	 */
	public String getQqLoginUrl() {
		String url = "/_t_weibo_weak_guide_android"; // 变量url 的值为 "/_t_weibo_weak_guide_android"
		url += getLoginRequestParams(GlobalVAR.API_SERVER + url);
		return url;
	}

	public String getFacebookLoginUrl() {
		String url = "/_t_facebook_weak_guide_android";
		url += getLoginRequestParams(GlobalVAR.API_SERVER + url);
		return url;
	}

	public String getYahooLoginUrl() {
		String url = "/_t_yahoo_weak_guide_android";
		url += getLoginRequestParams(GlobalVAR.API_SERVER + url);
		return url;
	}

	public String getSinaLoginUrl() {
		String url = "/_s_weibo_weak_guide_android";
		url += getLoginRequestParams(GlobalVAR.API_SERVER + url);
		return url;
	}

	public String getEmailRegistUrl() {
		String url = "/_email_regist_api_android";
		url += getLoginRequestParams(GlobalVAR.API_SERVER + url);
		return url;
	}

	public String getPhoneRegistUrl() {
		String url = "/_phone_regist_page_android";
		url += getLoginRequestParams(GlobalVAR.API_SERVER + url);
		return url;
	}

	public String getSnsLoginUrl() {
		String url = "/_sns_login_top";
		url += getLoginRequestParams(GlobalVAR.API_SERVER + url);
		return url;
	}
	
	/**
	 * Unlike the getters above, this one and getPickPWDUrl return the bare path with no
	 * parameters.
	 */
	public String getCsInfoUrl() {
		String url = "/_cs_info";
		return url;
	}
	
	/**
	 * 获取找回密码界面URL
	 */
	public String getPickPWDUrl(){
		String url = "/_pschg_strong_send";
		return url;
	}

	/**
	 * The url argument feeds only the OAuth parameters. The returned text starts with '?', so it
	 * must be appended to an address that has no query yet.
	 */
	public String getLoginRequestParams(String url) {
		StringBuilder params = new StringBuilder();
		
		params.append("?str=").append(encodedParams);
		params.append("&sig=").append(sig);
		params.append("&aff_code=").append(affcode);
		params.append("&game_id=").append(gameId);
		params.append("&bundle_id=").append(bundle_id);
		params.append("&device_id=").append(deviceId);

		OAuth oauth = new OAuth();
		String httpMethod = "GET";
		Credentials credentials;
		// If getting the credentials or the OAuth part throws SDKException, the OAuth parameters
		// are left out and the rest are still appended.
		try {
			credentials = LoginController.getInstance().getCredentials();
			oauth.setCredentials(credentials);
			String oauthParams = oauth.getOauthParames(httpMethod,url);
			params.append(oauthParams);
		} catch (SDKException e1) {
			e1.printStackTrace();
			MLog.d(TAG, "Gobby--LoginRequestParams: Credentials is null");
		}
		
		params.append("&sdk_type=").append(sdk_type);
		// Only osver passes through toParamStr here. affcode, gameId and the other values above
		// are appended as stored.
		params.append("&osver=").append(Utility.toParamStr(platformOsVersion));
		return params.toString();
	}

}
