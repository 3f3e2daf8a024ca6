/*
 * Builds a login request from a parameter map, sends it through the shared Volley queue and acts
 * on the parsed reply. exe() takes redirectUrl and https from the map, turns the other entries
 * into query pairs and queues a string request. The success callback stores the parsed
 * LoginTaskResponse in a field and calls doResponse(), which branches on the reply's check type. A
 * login_complete reply saves the token, user id and credentials, sends collected data, and may
 * start ads. Other types and failures show a dialog whose retry button runs a new LoginTask on a
 * copy of the same map.
 */
package com.ralnevan.android.cn.nativelogin.http;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.advertise.RalnevanAdvertise;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.nativelogin.model.BaseType;
import com.ralnevan.android.cn.nativelogin.model.LoginTaskRequest;
import com.ralnevan.android.cn.nativelogin.model.LoginTaskResponse;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.cn.nativelogin.parsers.LoginTaskParser;
import com.ralnevan.android.cn.nativelogin.parsers.Parser;
import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.cn.utils.RalnevanException;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CustomBase64;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.RalnevanConstant;
import com.ralnevan.android.utils.RalnevanTimingLogger;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginTask {

	private static final String TAG = "LoginTask";
	private HashMap<String, String> paramsMap;
	private LoginTaskResponse sdkChkAndAuthResponse = null;
	/**
	 * Set when redirectUrl is missing or the request fails, and cleared once a reply parses;
	 * doResponse() reads it to choose the error dialog over handling the reply.
	 */
	private Boolean serverError = false;
	/**
	 * Stays false unless the https entry is exactly "true"; fullUrl() uses it to pick the API
	 * base.
	 */
	private Boolean usingHttps = false;
	/**
	 * Static, so all instances share it; each exe() replaces it, and a split is added when the
	 * reply or error arrives.
	 */
	public static RalnevanTimingLogger s_TimingLogger  = null;

	/**
	 * The constructor.
	 * 
	 * @param paramsMap
	 *            A hashmap of params, which can be used to construct http
	 *            parameters
	 */
	public LoginTask(HashMap<String, String> paramsMap) {
		this.paramsMap = paramsMap;
	}

	/**
	 * Passes the user id to the native layer as JSON, with the ordinal of SET_USER_ID as the
	 * method. A failure there is only logged, and Platform still receives the id.
	 */
	private void setUserId(String userId) {
		try {
			JSONObject methodObj = new JSONObject();
			methodObj.put("method",
					JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
			methodObj.put("user_id", userId);
			String ret = JNIProxy.callNativeCNLogin(methodObj.toString());
			MLog.v(TAG, "setUserId returns " + ret);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		Platform.getInstance().setUserId(userId);
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick exit, which ends the process through
	 * System.exit, or retry.
	 */
	public void showServerErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStorage.getInstance()
				.getCurrent());
		builder.setCancelable(false)
				.setNegativeButton(
						RalnevanResource.getInstance().getString(
								"mbga_SdkChkAndAuthTask_Dialog_exit"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								System.exit(0);
							}
						})
				.setPositiveButton(
						RalnevanResource.getInstance().getString(
								"mbga_SdkChkAndAuthTask_Dialog_retry"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.cancel();
								// The retry task gets its own copy of the map and starts with
								// fresh state fields, not this instance's response or flags.
								HashMap<String, String> tmpParamsMap = new HashMap<String, String>();
								tmpParamsMap.putAll(paramsMap);
								LoginTask t = new LoginTask(tmpParamsMap);
								t.exe();

							}
						});
		AlertDialog error = builder.create();
		error.setMessage(RalnevanResource.getInstance().getString(
				"mbga_SdkChkAndAuthTask_Server_error"));
		error.show();
	}

	/**
	 * This method is to execute the request
	 * 
	 */
	public void exe() {

		final Context context = Ralnevan.getCurrentActivity();

		MLog.v(TAG, "Alder-- into LoginTask");
		s_TimingLogger  = new RalnevanTimingLogger("ralnevan", "Login");
		String redirectUrl = "";
		redirectUrl = paramsMap.get("redirectUrl");
		// With no usable redirect path, only the flag is set and the method returns; no request,
		// dialog or callback follows.
		if (redirectUrl == null || redirectUrl.equals("")) {
			serverError = true;
			return;
		}

		String https = paramsMap.get("https");

		// Any value other than "true" or "false" leaves usingHttps unchanged.
		if (https != null) {
			if (https.equals("true"))
				usingHttps = true;
			else if (https.equals("false"))
				usingHttps = false;
		}
		String otherParams = "";
		// Each remaining entry is appended unencoded as "&key=value". For example,
		// {redirectUrl:"a", uid:"5"} gives "&uid=5". The order follows HashMap iteration, so it is
		// not fixed.
		for (String key : paramsMap.keySet()) {
			if (key.equals("redirectUrl") || key.equals("https"))
				continue;
			otherParams += ("&" + key + "=" + paramsMap.get(key));
		}

		String urlTemp = "";
		// This URL goes to LoginTaskRequest; if ServerConfig throws, it stays "" and the error is
		// only logged.
		try {
			urlTemp = ServerConfig.getInstance().getSslWebUrl() + "/"
					+ redirectUrl;
		} catch (SDKException e1) {
			MLog.e(TAG, e1.toString());
		}

		LoginTaskRequest chkRequest = new LoginTaskRequest(ActivityStorage
				.getInstance().getCurrent(), urlTemp, otherParams);

		// For example, redirectUrl "login" with https "false" gives API_SERVER + "login" + "?" +
		// the request string built by LoginTaskRequest.
		String url = fullUrl(redirectUrl, usingHttps);
		url += ("?" + chkRequest.getRequestStr());

		MLog.d(TAG, "login task url: " + url);

		MbgStringRequest loginRequest = new MbgStringRequest(url, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						MLog.d(TAG, "Alder-- loginTask response: " + response);
						// Cookies are saved before parsing, so they are kept even when the body
						// cannot be parsed.
						VolleyManager.getInstance(context).saveCookie();

						Parser<? extends BaseType> parser = new LoginTaskParser();

						// Malformed JSON is only printed, so the field stays null and the error
						// dialog is shown below.
						try {
							sdkChkAndAuthResponse = (LoginTaskResponse) JSONUtils
									.consume(parser, response);
						} catch (RalnevanException e) {
							e.printStackTrace();
						}
						
						s_TimingLogger.addSplit(RalnevanConstant.LOGIN_CONSUMING_TIME);
						if (sdkChkAndAuthResponse == null) {
							showServerErrorDialog();
						} else {
							serverError = false; 
							doResponse();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						MLog.e(TAG, "Alder-- Failed to do login task");
						// On a network error doResponse() is not called; the dialog is shown
						// directly.
						serverError = true;
						System.out.println(error);
						showServerErrorDialog();
						s_TimingLogger.addSplit(RalnevanConstant.LOGIN_CONSUMING_TIME);
					}

				});

		VolleyManager.getInstance(context).onRunHttp(loginRequest);
	}

	/**
	 * Acts on the stored reply. When serverError is set, it shows the dialog unless
	 * GlobalVAR.isShortCut is true.
	 */
	protected void doResponse() {
		DataCollectCenter dc = DataCollectCenter.getInstance();

		dc.getApiPerformance();
		if (serverError) {
			if (!GlobalVAR.isShortCut) {
				showServerErrorDialog();
			}

		} else {

			if (sdkChkAndAuthResponse == null) {
				MLog.e(TAG, "sdk chk and auth response is null!");
				return;
			}
			MLog.e(TAG, "response: " + sdkChkAndAuthResponse.toString());

			// A "please_login_view" reply opens WeakAccountActivity with the view URL from the
			// reply.
			if ("please_login_view".equals(sdkChkAndAuthResponse
					.getSdkChkType())) {
				String viewURL = sdkChkAndAuthResponse.getViewURL();
				WeakAccountActivity.actionWeakAccount(ActivityStorage
						.getInstance().getCurrent().getApplicationContext(),
						viewURL);
			} else if ("login_complete".equals(sdkChkAndAuthResponse
					.getSdkChkType())) {
				CNAdController.isLoginComplete = true;

				MLog.v(TAG, "updating credentials info...");
				MLog.v(TAG, sdkChkAndAuthResponse.getUsername());
				MLog.v(TAG, sdkChkAndAuthResponse.getUserId());
				// The token is stored only when it is non-null and not the literal text "null".
				if (sdkChkAndAuthResponse.getToken() != null
						&& !"null".equals(sdkChkAndAuthResponse.getToken())) {
					Utility.writeToken(new Sso(sdkChkAndAuthResponse.getToken(),
							sdkChkAndAuthResponse.getUserId(),
							sdkChkAndAuthResponse.getUsername()));
				}
				String credentialsInfo = sdkChkAndAuthResponse
						.getCredentialsInfo();
				String appInfo = sdkChkAndAuthResponse.getAppInfo();
				String userId = sdkChkAndAuthResponse.getUserId();
				// setUserId() runs only for a non-null id, but GlobalVAR.userid is assigned even
				// when the id is null.
				if (userId != null) {
					setUserId(userId);
				}

				GlobalVAR.userid = userId;

				dc.getCommonInfo();
				String data = dc.extractInfo();
				String message = "";
				// Collected data is Base64-encoded and sent only when it is non-empty. If encoding
				// fails, message stays "" and is still sent. The success callback clears the
				// collected info only when the reply parses as JSON.
				if (data != null && !"".equals(data)) {

					try {
						message = CustomBase64.encode(data);
						
					} catch (UnsupportedEncodingException e1) {
						MLog.e(TAG, e1.toString());
					}

					dc.sendDataInfo(message, new HttpUtils.ResponseListener() {

						@Override
						public void onSuccess(InputStream is) {

						}

						@Override
						public void onSuccess(String response) {

							String decodeString = null;

							try {
								JSONObject jObj = new JSONObject(response);

								decodeString = jObj.optString("ex", "");
								DataCollectCenter.getInstance().clearInfo();
							} catch (JSONException e) {
								MLog.e(TAG, e.toString());
							}

							MLog.d(TAG, "decode startup message is: "
									+ decodeString);

							MLog.d(TAG, "send startup info successfully ");
							
						}

						@Override
						public void onFail(String reponse) {
							MLog.d(TAG, "send startup info Fail ");
						}
					});
				}

				Utility.toastWelcome(ActivityStorage.getInstance().getCurrent(),
						sdkChkAndAuthResponse.getUsername(),
						sdkChkAndAuthResponse.isModified());
				// Defaults to 3600. A null, non-numeric or non-positive value falls back to it:
				// "0" or "abc" gives 3600, while "7200" gives 7200.
				int expires = 3600;
				try {

					expires = Integer.parseInt(sdkChkAndAuthResponse
							.getExpires());
					if (expires <= 0) {
						expires = 3600;
					}

				} catch (Exception e) {
					expires = 3600;
				}

				try {
					((CNLoginController) CNLoginController.getInstance())
							.updatingCredentialsInfo(credentialsInfo, appInfo,
									expires);
				} catch (SDKException e) {
					MLog.e(TAG, e.toString());
				}
				
				// Ads start only when the region is TW or CN.
				if (GlobalVAR.REGION == Ralnevan.Region.TW || GlobalVAR.REGION == Ralnevan.Region.CN) {
					RalnevanAdvertise.getInstance().execute(
							Ralnevan.getCurrentActivity(),
							sdkChkAndAuthResponse.getAdvertiseInfo());
				}

			} else if ("please_regist".equals(sdkChkAndAuthResponse
					.getSdkChkType())) {

				// A "please_regist" reply and any unknown type both end in the error dialog.
				showServerErrorDialog();

			} else {
				 showServerErrorDialog();
			}

		}

	}

	/**
	 * Only usingHttps == true selects the SSL server. No separator is added between the base and
	 * the path.
	 */
	private String fullUrl(String url, boolean usingHttps) {
		String apiBaseUrl = GlobalVAR.API_SSL_SERVER;
		if (usingHttps) {
			apiBaseUrl = GlobalVAR.API_SSL_SERVER;
		} else {
			apiBaseUrl = GlobalVAR.API_SERVER;
		}
		return apiBaseUrl + url;
	}
}
