/*
 * Signs the player in through the Duoku platform as soon as this activity is created. The app id
 * and key come from the DuokuUtility singleton, and the screen orientation comes from the activity
 * that singleton holds. onCreate initialises the platform and registers the floating-window
 * callback before it starts the login screen. The login callback acts on three state codes: 1021
 * sends a credential map to the stored listener, while 1106 and 1004 close activities.
 * Floating-window code 2005 shows a dialog whose confirm button closes this activity, the current
 * activity and the game activity held by RalnevanAlliance.
 */
package com.sydelix.duoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.utils.AllianceMLog;
import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.IDKSDKCallBack;
import com.duoku.platform.ui.DKContainerActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DuokuLoginActivity extends Activity {
	private String TAG = "DuokuLoginActivity";
	/**
	 * Copied once in onCreate from DuokuUtility, so they stay null when the config held no duoku
	 * entry.
	 */
	private String mAppId = null;
	private String mAppKey = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAppId = DuokuUtility.getInstance().getAppID();
		mAppKey = DuokuUtility.getInstance().getAppKey();
		AllianceMLog.d(TAG, "appid: " + mAppId + ", key: " + mAppKey);
		// Init must come before the login call so DkPlatform.init runs before invokeActivity. If
		// the id or key is null or empty, init and the window callback are skipped, but loginDuoku
		// still runs.
		initSDK();
		loginDuoku();
	}

	private void initSDK() {
		if (mAppId != null && !mAppId.equals("") && mAppKey != null
				&& !mAppKey.equals("")) {
			initDkApp(this);
			setDkSuspendWindowCallBack();
		}
	}

	private void initDkApp(Activity activity) {
		DkPlatformSettings appInfo = new DkPlatformSettings();
		appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
		appInfo.setAppid(this.mAppId);
		appInfo.setAppkey(this.mAppKey);
		// The orientation is read from the activity given to DuokuUtility.initial, not from this
		// one. Only an exact SCREEN_ORIENTATION_LANDSCAPE maps to landscape; sensorLandscape or
		// unspecified fall through to portrait.
		int orient = DuokuUtility.getInstance().getActivity().getRequestedOrientation();
		if(orient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
			appInfo.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			appInfo.setOrient(DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT);
		}
		AllianceMLog.d(TAG, "ori: "+orient);
		DkPlatform.init(activity, appInfo);
	}

	private void setDkSuspendWindowCallBack() {
		DkPlatform
				.setDKSuspendWindowCallBack(new IDKSDKCallBack() {
					@Override
					public void onResponse(String response) {
						AllianceMLog.d(TAG, "suspend window callback param: "
								+ response);

						// If the response is not JSON or lacks state_code, the code stays 0, so a
						// bad payload never opens the relogin dialog.
						int stateCode = 0;
						try {
							JSONObject json = new JSONObject(response);
							stateCode = json.getInt("state_code");
							AllianceMLog.i(TAG, "state code: " + stateCode);
						} catch (Exception e) {
							AllianceMLog.e(TAG, e.toString());
						}
						// 2005: account switched, the user has to log in again
						if (stateCode == 2005) {
							DuokuLoginActivity.this.showReloginDialog();
						}
					}
				});
	}

	private void showReloginDialog() {
		// Both activities are looked up in RalnevanAlliance when the dialog is needed. With no
		// current activity, no dialog is shown and nothing is finished.
		final Activity currentActivity = RalnevanAlliance.getInstance()
				.getCurrentActivity();
		final Activity gameActivity = RalnevanAlliance.getInstance()
				.getGameActivity();
		AllianceMLog.d(TAG, "game act: "+gameActivity);
		if (currentActivity != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
			builder.setTitle("提示");
			builder.setMessage("切换帐号会退出游戏，请您重新登陆");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Confirming ends this activity, the current one and, if present, the game
					// activity, so the player leaves the game after an account switch.
					DuokuLoginActivity.this
							.finish();
					currentActivity.finish();
					if(gameActivity!=null){
						gameActivity.finish();
					}
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Puts function_code 1001 into the extras of an explicit intent for DKContainerActivity;
	 * loginDuoku hands this intent to DkPlatform.invokeActivity.
	 */
	public Intent getLoginIntent() {
		Bundle bundle = new Bundle();
		bundle.putInt("function_code", 1001);
		Intent intent = new Intent(this, DKContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	private void loginDuoku(){
		AllianceMLog.d(TAG, "start onLogin");
		DkPlatform.invokeActivity(this, this.getLoginIntent(), new IDKSDKCallBack(){

			@Override
			public void onResponse(String response) {
				// A parse failure leaves the state at 0. Like any code other than 1021, 1106 or
				// 1004, it leaves this activity open and never calls the listener.
				int loginState = 0;
				String userId = null;
				String userSessionId = null;
				
				AllianceMLog.d(TAG, "param: " + response);
		        // getString throws when a key is missing, so a response without user_id keeps the
		        // state code already read but leaves userId and userSessionId null.
		        try {   
		        	JSONObject jsonObj = new JSONObject(response);
		        	loginState = jsonObj.getInt("state_code");
		        	jsonObj.getString("user_name");
		        	userId = jsonObj.getString("user_id");
		        	userSessionId = jsonObj.getString("user_sessionid");
		        	AllianceMLog.d(TAG, "response json: "+jsonObj.toString());
		        } catch (JSONException e) {
		            e.printStackTrace();
		    		AllianceMLog.e(TAG, e.toString());
		        }   
				
				if(1021 == loginState){
					// Example: state 1021 with user_id "42" and user_sessionid "s1" yields
					// redirectUrl, apiKey (the app id), secretKey, uin=42, sessionid=s1 and
					// from=weak. Null or empty ids are left out instead of being sent blank.
					HashMap<String, String> result = new HashMap<String, String>();
					result.put("redirectUrl", DuokuUtility.getInstance().getRedirectUrl());
					result.put("apiKey", DuokuUtility.getInstance().getAppID());
					result.put("secretKey", DuokuUtility.getInstance().getSecretKey());
					if(userId!=null&&!userId.equals("")){
						result.put("uin", userId);
					}
					if(userSessionId!=null&&!userSessionId.equals("")){
						result.put("sessionid", userSessionId);
					}
					result.put("from", "weak");
					AllianceMLog.d(TAG, "doLogin success！");
					DuokuUtility.getInstance().getListener().onLoginComplete(true, result);
					DuokuLoginActivity.this.finish();
				}else if(1106 == loginState){
					AllianceMLog.d(TAG, "login canceled!");
					DuokuLoginActivity.this.finish();
					// On cancel, the activity passed to DuokuUtility.initial is closed too, not
					// just this one.
					DuokuUtility.getInstance().getActivity().finish();
				}else if(1004 == loginState){
					AllianceMLog.d(TAG, "need login!");
					RalnevanAlliance.getInstance().getCurrentActivity().finish();
					RalnevanAlliance.getInstance().getGameActivity().finish();
					DuokuLoginActivity.this.finish();
				}
			}});
	}
	@Override
	protected void onDestroy() {
		AllianceMLog.d(TAG, "onDestroy");
		super.onDestroy();
	}

}
