/*
 * Runs the SDK login flow from start to finish. The flow first fetches an announcement response.
 * Based on that response it may start an app update, show a pop-up announcement or run an alliance
 * login. It then picks one native login request (check status, SSO auth, one-click or id/password)
 * and dispatches the parsed result by its sdk check type. One shared instance holds the context
 * and the last announcement between asynchronous Volley callbacks. The flow resumes through the
 * NativeLoginCallback methods, which re-enter at checkAnnouncement or checkAlliance. The static
 * timing logger is created when the announcement check starts and is split when a native login
 * request finishes.
 */
package com.ralnevan.android.cn.nativelogin.http;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sydelix.advertise.RalnevanAdvertise;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.RalnevanAllianceLoginCompleteListener;
import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.MbgFacebook;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.cn.datacollect.DataCollectCenter;
import com.ralnevan.android.cn.nativelogin.activity.ActivityWarehouse;
import com.ralnevan.android.cn.nativelogin.activity.FirstWelcomeDialog;
import com.ralnevan.android.cn.nativelogin.activity.RalnevanLoginActivity;
import com.ralnevan.android.cn.nativelogin.entity.AnnouncementEntity;
import com.ralnevan.android.cn.nativelogin.entity.CredentialsInfo;
import com.ralnevan.android.cn.nativelogin.entity.LoginResponseEntity;
import com.ralnevan.android.cn.nativelogin.entity.UpdateInfo;
import com.ralnevan.android.cn.nativelogin.model.LoginTaskRequest;
import com.ralnevan.android.cn.nativelogin.model.NativeLoginCallback;
import com.ralnevan.android.cn.nativelogin.model.RequestUtils;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.cn.nativelogin.utils.JsonUtils;
import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.ralnevan.android.cn.resumingad.CNAdController;
import com.ralnevan.android.cn.userfreeze.UserFreezeActivity;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.CustomBase64;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.RalnevanConstant;
import com.ralnevan.android.utils.RalnevanTimingLogger;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared object driving the login steps; it implements NativeLoginCallback so an update
 * helper or announcement screen can hand control back into the flow.
 */
public class NativeLoginTask implements NativeLoginCallback {

	private static final String TAG = "NativeLoginTask";
	
	/**
	 * Set by doCheckAnnouncementTask; the other entry points fill it from the current activity
	 * only while it is still null, so an earlier context is reused.
	 */
	private Context mContext;
	/**
	 * Holds the parsed announcement between the response callback and the later
	 * checkAnnouncement/checkAlliance steps, which may run after a dialog or activity returns; it
	 * is cleared before the native login step starts.
	 */
	private AnnouncementEntity announcementEntity;

	private static NativeLoginTask instance;
	
	private NativeLoginTask() {

	}

	/**
	 * Lazily created on first call; later calls return the same object, so mContext and
	 * announcementEntity are shared across every step of the flow.
	 */
	public static NativeLoginTask getInstance() {
		if (instance == null) {
			instance = new NativeLoginTask();
		}
		return instance;
	}

	/**
	 * Check announcement
	 * @param _context 
	 */
	public synchronized void doCheckAnnouncementTask(final Context _context) {
		// Entry point of the flow, and also the retry target of the server error dialog; it
		// overwrites mContext with the given context.
		MLog.v(TAG, "Marlo-- into check announcement");
		mContext = _context;

		RequestUtils requestUtils = new RequestUtils(_context);
		String url = requestUtils.getCheckAnnouncementRequest();
		MLog.d(TAG, "Marlo-- announcemen url:" + url);

		// Starts a new timing logger here, so the splits added when a native login request
		// completes measure from the start of this announcement check.
		s_TimingLogger = new RalnevanTimingLogger("ralnevan", "Login");//calculate time consuming
		

		// On success the response is parsed, then the code either starts an app update or
		// continues with the announcement and alliance checks; on failure it shows the retry/exit
		// dialog.
		MbgStringRequest request = new MbgStringRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				MLog.d(TAG, "Marlo-- native login response: " + response);

				/* save cookie */
				VolleyManager.getInstance(_context).saveCookie();

				JsonUtils jsonUtils = new JsonUtils();
				
				// The previous entity is dropped on every response. If parsing fails,
				// announcementEntity stays null and the server error dialog is shown.
				announcementEntity = null;
				announcementEntity = jsonUtils.parseAnnouncementEntityFromJson(response);
				if (announcementEntity == null) {
					showServerErrorDialog();
					return;
				}
				
				//add advertise here
				try {
					// The raw response is parsed a second time because the advertise value is read
					// directly from the JSON rather than from the parsed entity.
					JSONObject json = new JSONObject(response);
					
					if(json.has("advertise")) {
						announcementEntity.setAdvertiseString(json.getString("advertise"));
						
						MLog.d(TAG, "Marlo-- advertise: " + announcementEntity.getAdvertiseString());
						
						//display advertise if china mainland or taiwan
						if(GlobalVAR.REGION == Ralnevan.Region.TW || GlobalVAR.REGION == Ralnevan.Region.CN) {
							// The advertise is only executed for the TW and CN regions; other
							// regions only store the string on the entity.
							RalnevanAdvertise.getInstance().execute(Ralnevan.getCurrentActivity(), announcementEntity.getAdvertiseString());
							MLog.d(TAG, "Marlo-- advertise string:" + announcementEntity.getAdvertiseString());
						}
						
					}
				} catch (JSONException e) {
					// A JSON error here only skips the advertise part; the rest of the response
					// handling still runs.
					e.printStackTrace();
				}

				DataCollectCenter dc = DataCollectCenter.getInstance();
				dc.getApiPerformance();

				/*
				 * For Resuming Ad setting resume_pop_flag=0: means you can not show advertising,
				 * any other value means you can show advertising
				 */	
				int resumeAdFlag = announcementEntity.getResume_pop_flag();
				if(resumeAdFlag == 0) {
					CNAdController.resumeAdFlag = false;
				}else {
					CNAdController.resumeAdFlag = true;
				}
				// Marks the announcement step as done for the resuming-ad controller, whatever the
				// flag value above.
				CNAdController.isLoginComplete = true;
				
				/** update info **/

				GlobalVAR.nakedFlag = announcementEntity.getNaked_flag();

				

				// An update starts only when update is exactly "true" and force_flag is not 9; for
				// example force_flag 9 skips the update and goes on to checkAnnouncement.
				if (announcementEntity.getUpdate() != null
						&& !"".equals(announcementEntity.getUpdate()) && "true".equals(announcementEntity.getUpdate())
						&& announcementEntity.getForce_flag() != 9) {
					// force_flag 1 makes the update mandatory (isCanCancel false); any other value
					// such as 0 lets the user cancel.
					Boolean isCanCancel = (announcementEntity.getForce_flag() != 1);
					doAppUpdate(announcementEntity.getUpdate_infor(), _context, isCanCancel);

				} else {
					// No update needed, so continue directly with the announcement and alliance
					// checks.
					checkAnnouncement();
				}
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.e(TAG, "Marlo-- Failed to do check announcement.");
				System.out.println(error);

				// Network or server failure leaves the user with the dialog offering retry or
				// exit.
				showServerErrorDialog();

			}
		});
		
		// The request is queued; both listeners above run later, after this method has returned.
		VolleyManager.getInstance(_context).onRunHttp(request);
		
	}
	
	/**
	 * Do app update task
	 * @param updateInfo
	 * @param _context
	 * @param isCanCancel
	 */
	private void doAppUpdate(UpdateInfo updateInfo, Context _context, Boolean isCanCancel) {

		// save string in the SharePreferences
		PreferencesUtils pUtils = new PreferencesUtils(_context);
		// Stores the package MD5 in preferences under the download URL as its key.
		pUtils.setCommonString(updateInfo.getDl_url(), updateInfo.getMd5());

		// The helper is created with this task as its first argument and stored globally before
		// the update starts.
		GlobalVAR.sdkHelper = new SDKHelper(NativeLoginTask.this, GlobalVAR.gameActivity, GlobalVAR.affcode,
				updateInfo);
		GlobalVAR.sdkHelper.doUpdate(isCanCancel);

		MLog.v(TAG, "Marlo-- app update doing...");

	}

	/**
	 * Do check announcements and other tasks for the new response
	 */
	private void checkAnnouncement() {
		// Guards against being re-entered through onDialogCancelBtnClick after announcementEntity
		// was cleared or never parsed.
		if (announcementEntity == null) {
			showServerErrorDialog();
		} else {
			/*
			 * do checking if type = pop_up_announce
			 */
			if (announcementEntity.getSdk_chk_type() != null
					&& announcementEntity.getSdk_chk_type().equals("pop_up_announce")
					&& announcementEntity.getView_url() != null
					&& !"".equals(announcementEntity.getView_url())) {
				// A pop-up announcement is shown only for type "pop_up_announce" with a non-empty
				// view URL; the alliance check then waits until onComeBackToContinueLogin calls
				// checkAlliance.
				GlobalVAR.nakedFlag = announcementEntity.getNaked_flag();

				/** Starting WeakAccountActivity to show the announcement **/

				WeakAccountActivity.actionWeakAccount(
						ActivityStorage.getInstance().getCurrent().getApplicationContext(),
						announcementEntity.getView_url());
			} else {
				/** check alliance **/
				checkAlliance();
			}
		}
	}
	
	/**
	 * Decides between an alliance login and the native login; it is also re-entered through
	 * onComeBackToContinueLogin.
	 */
	private void checkAlliance() {
		if (announcementEntity == null) {
			showServerErrorDialog();
		} else {
			
			GlobalVAR.nakedFlag = announcementEntity.getNaked_flag();

			Log.d(TAG, "naked flag: " + GlobalVAR.nakedFlag + ", type: " + announcementEntity.getSdk_chk_type());
			
			// Only the exact alliance_type "alliance" hands login to the alliance module, passing
			// the strong channel and redirect URL.
			if (announcementEntity.getAlliance_type() != null && "alliance".equals(announcementEntity.getAlliance_type())) {
				MLog.v(TAG, "Marlo-- alliance login doing...");
				RalnevanAlliance.getInstance().executeLogin(Ralnevan.getCurrentActivity(), announcementEntity.getStrong_channel(), 
				    announcementEntity.getRedirect_url(), new RalnevanAllianceLoginCompleteListener() {
					
					@Override
					public void onLoginComplete(boolean isFinish, HashMap<String, String> params) {
						if(isFinish){
							// The params returned by the alliance login are passed to LoginTask;
							// when isFinish is false nothing more happens here.
							LoginTask loginTask = new LoginTask(params);
							loginTask.exe();
						}
					}
				});
				
			}else{
				// Cleared so a later call of checkAnnouncement or checkAlliance finds null and
				// shows the server error dialog instead of reusing this announcement.
				announcementEntity = null;
				doCheckOrAuthTask();
			}
		}
	}
	

	/**
	 * Do check status or do sso auth task.
	 */
	public void doCheckOrAuthTask() {
		
		// Closes the warehouse's open activities before the silent login starts.
		ActivityWarehouse.closeAllActivities();
		
		String token = Utility.getToken();
		
		MLog.d(TAG, "Marlo-- get token: " + token);
		
		// Chooses the request from the stored tokens. With no token and no old token it runs a
		// status check. With no token but an old token it runs SSO auth. Any token other than
		// "deleted" also runs SSO auth. A "deleted" token opens the login screen instead.
		if (token == null || "".equals(token)) {
			String oldToken = Utility.getOldToken();
			if (oldToken == null || "".equals(oldToken)) {
				doSdkCheckStatus();
			} else  {
				doSdkSsoAuthTask();
			}
		} else if (!"deleted".equals(token)) {
			doSdkSsoAuthTask();
		} else {
			// The token was explicitly marked deleted, so the user must log in manually on the
			// login activity.
			Activity activity = Ralnevan.getCurrentActivity();
			Intent i = new Intent(activity, RalnevanLoginActivity.class);
			activity.startActivity(i);
		}

	}

	/***
	 * SDK Check Status 
	 * When there is no any information about current game/application and in the client, we will do sdk check status.
	 */
	private void doSdkCheckStatus() {
		
		MLog.v(TAG, "Marlo-- into sdk check status");
		
		// Falls back to the current activity only when no context was stored by the announcement
		// check.
		if (mContext == null) {
			mContext = Ralnevan.getCurrentActivity();
		}

		final Context context = mContext;

		RequestUtils requestUtils = new RequestUtils(context);
		String url = requestUtils.getSdkCheckStatusRequest();
		MLog.d(TAG, "Marlo-- sdkCheckStatus request: " + url);

		// Both flags are false, so no progress dialog is touched, and an unknown result type opens
		// the login activity.
		doNativeLoginTask(context, url, false, false);

	}

	/**
	 * SDK SSO Auth
	 *  When there is only the token information,  we will do sdk sso auth.
	 */
	private void doSdkSsoAuthTask() {
		
		MLog.v(TAG, "Marlo-- into sdk sso auth");
		
		if (mContext == null) {
			mContext = Ralnevan.getCurrentActivity();
		}

		final Context context = mContext;

		RequestUtils requestUtils = new RequestUtils(context);
		String url = requestUtils.getSdkSsoAuthRequest();
		MLog.d(TAG, "Marlo-- sdkSsoAuth request: " + url);

		doNativeLoginTask(context, url, false, false);

	}

	/**
	 * One-click login started from the login activity; the progress dialog shown here is dismissed
	 * in doNativeLoginTask's callbacks.
	 */
	public void doOneClickTask() {
		MLog.v(TAG, "Marlo-- into one click");
		/* show the progress dialog */
		try {
			// The cast throws when the current activity is not the login activity; the exception
			// is caught so the request is still sent.
			RalnevanLoginActivity activity = (RalnevanLoginActivity) Ralnevan.getCurrentActivity();
			activity.showProgressDialog();//this is for login activity
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mContext == null) {
			mContext = Ralnevan.getCurrentActivity();
		}

		final Context context = mContext;

		RequestUtils requestUtils = new RequestUtils(context);
		String url = requestUtils.getOneclickRequest();
		MLog.d(TAG, "Marlo-- oneclick request: " + url);

		// isOneClick true enables the dialog dismissal, the one-click failure toast and the
		// first-welcome dialog.
		doNativeLoginTask(context, url, false, true);
	}

	public void doApiLoginTask(String loginId, String password) {
		MLog.d(TAG, "Marlo-- into api login; n = " + loginId);
		/* show the progress dialog */
		try {
			RalnevanLoginActivity activity = (RalnevanLoginActivity) Ralnevan.getCurrentActivity();
			activity.showProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mContext == null) {
			mContext = Ralnevan.getCurrentActivity();
		}

		final Context context = mContext;

		// Login id and password are handed to RequestUtils to build the API login URL.
		RequestUtils requestUtils = new RequestUtils(context, loginId, password);
		String url = requestUtils.getApiLoginRequest();
		MLog.d(TAG, "Marlo-- apilogin request: " + url);
		// isLoginWithIdAndPwd true makes a failed result show the API login failure toast instead
		// of opening the login screen.
		doNativeLoginTask(context, url, true, false);
	}

	/**
	 * Native login start Download the login response and parse it to the JSON data.
	 * 
	 * @param context
	 * @param url
	 * @param isLoginWithIdAndPwd
	 * @param isOneClick
	 */
	private void doNativeLoginTask(final Context context, String url, final boolean isLoginWithIdAndPwd,
			final boolean isOneClick) {
		

		// Shared by all four login kinds; the two flags only change dialog dismissal, the activity
		// finishing and the failure handling in parseSdkType.
		MbgStringRequest request = new MbgStringRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

				MLog.d(TAG, "Marlo-- native login response: " + response);
				/* save cookie */
				VolleyManager.getInstance(context).saveCookie();
				// Only the one-click and id/password flows showed a progress dialog, so only they
				// dismiss it.
				if (isLoginWithIdAndPwd || isOneClick) {
					/* close the progress dialog */
					try {
						RalnevanLoginActivity activity = (RalnevanLoginActivity) Ralnevan.getCurrentActivity();
						activity.dismissDialogIfExist();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				JsonUtils jsonUtils = new JsonUtils();
				LoginResponseEntity ssoEntity = null;
				ssoEntity = jsonUtils.parseLoginResponseFromJson(response);
				//add entity here
				try {
					// The credentials section is kept as its raw JSON string so doResponseTask can
					// pass it unchanged to updatingCredentialsInfo.
					JSONObject json = new JSONObject(response);
					
					if(json.has("credentialsInfo")) {
						// The parser may leave credentials unset, so an empty holder is created
						// before the raw JSON is stored.
						if(ssoEntity.getCredentialsInfo() == null) {
							ssoEntity.setCredentialsInfo(new CredentialsInfo());
						}
						
						ssoEntity.getCredentialsInfo().setCredentialsJson(json.getString("credentialsInfo"));
						MLog.d(TAG, "Marlo-- CredentialsJson: " + ssoEntity.getCredentialsInfo().getCredentialsJson());
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The result is dispatched before the timing split, so the split also includes the
				// time spent in parseSdkType.
				parseSdkType(ssoEntity, isLoginWithIdAndPwd, isOneClick);
				//calculate time consuming
				s_TimingLogger.addSplit(RalnevanConstant.LOGIN_CONSUMING_TIME);
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				MLog.e(TAG, "Marlo-- Failed to do native login task");

				// The progress dialog is dismissed on failure too, so it does not stay open after
				// a network error.
				if (isLoginWithIdAndPwd || isOneClick) {
					/* close the progress dialog */
					try {
						RalnevanLoginActivity activity = (RalnevanLoginActivity) Ralnevan.getCurrentActivity();
						activity.dismissDialogIfExist();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				System.out.println(error);

				RalnevanResource R = RalnevanResource.getInstance();
				// Every failed login request shows the same generic error toast, whichever login
				// kind it was.
				Toast.makeText(Ralnevan.getCurrentActivity(), R.getString("mbga_CNWebViewClient_error"), Toast.LENGTH_LONG)
						.show();
				//calculate time consuming
				s_TimingLogger.addSplit(RalnevanConstant.LOGIN_CONSUMING_TIME);
			}
			
		});
		
		VolleyManager.getInstance(context).onRunHttp(request);
		
	}

	/**
	 * Parse different SDK types
	 * 
	 * @param ssoEntity
	 * @param isLoginWithIdAndPwd
	 * @param isOneClick
	 */
	private void parseSdkType(LoginResponseEntity ssoEntity, boolean isLoginWithIdAndPwd, boolean isOneClick) {
		// Dispatches on sdk_chk_type. "strong_login_complete" stores the login. "weak_to_strong"
		// opens a web page. "black_list" shows the freeze screen. Any other value, or null, counts
		// as a failure.
		MLog.d(TAG, "Marlo-- sdk-chk-type: " + ssoEntity.getSdk_chk_type());
		if (ssoEntity.getSdk_chk_type() != null && ssoEntity.getSdk_chk_type()
				.equals("strong_login_complete")) {
			MLog.v(TAG, "Marlo-- login completed");
			// User-started logins run on the login activity, which is closed once login succeeds.
			if (isLoginWithIdAndPwd || isOneClick) {
				Ralnevan.getCurrentActivity().finish();
			}

			doResponseTask(ssoEntity);
			
			try {
				// Waits 300 ms after storing credentials and before the welcome dialog is
				// scheduled.
				Thread.sleep(300);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			/*
			 * If all OK show the welcome information
			 */
			if(isOneClick && ssoEntity.getWelcome_info() != null && 
					   ssoEntity.getWelcome_info().getTitle() != null && 
					   !"".equals(ssoEntity.getWelcome_info().getTitle()) && 
					   ssoEntity.getWelcome_info().getContent() != null && 
					   !"".equals(ssoEntity.getWelcome_info().getContent()) && 
					   ssoEntity.getWelcome_info().getButton_text() != null &&
					   !"".equals(ssoEntity.getWelcome_info().getButton_text())
					   ) {
				
				// The welcome dialog appears only for one-click logins whose title, content and
				// button text are all non-empty.
				final String title = ssoEntity.getWelcome_info().getTitle();
				
				final String content = ssoEntity.getWelcome_info().getContent();
				
				final String btn_text = ssoEntity.getWelcome_info().getButton_text();
				
				// The dialog is created and shown on the UI thread of the current activity.
				Ralnevan.getCurrentActivity().runOnUiThread(new Runnable(){
					
					@Override
					public void run() {
						
						showFirstWelcomeBar(title, content, btn_text);
					}
				});
			}
		} else if (ssoEntity.getSdk_chk_type() != null && ssoEntity.getSdk_chk_type()
				.equals("weak_to_strong")) {
			MLog.v(TAG, "Marlo-- weak to strong");
			
			// The account has to be upgraded through the web page at wts_url.
			doThirdPartLoginWithWebview(ssoEntity.getWts_url());
		} else if (ssoEntity.getSdk_chk_type() != null && ssoEntity.getSdk_chk_type()
				.equals("black_list")) {
			MLog.v(TAG, "Marlo-- black list");
			// A blacklisted user sees the freeze screen, and both the game activity and the
			// current activity are finished.
			Activity activity = Ralnevan.getCurrentActivity();
			Intent i = new Intent(activity, UserFreezeActivity.class);
			activity.startActivity(i);
			GlobalVAR.gameActivity.finish();
			activity.finish();
		} else {
			// Failure handling depends on the login kind. One-click and id/password logins show a
			// toast and leave the user on the login screen. Silent logins open the login screen.
			RalnevanResource R = RalnevanResource.getInstance();
			if (isOneClick) {
				Toast.makeText(Ralnevan.getCurrentActivity(), R.getString("mbga_failed_one_click"), Toast.LENGTH_LONG)
						.show();
			} else if (isLoginWithIdAndPwd) {
				Toast.makeText(Ralnevan.getCurrentActivity(), R.getString("mbga_failed_api_login"), Toast.LENGTH_LONG)
						.show();
			} else {
				Activity activity = Ralnevan.getCurrentActivity();
				Intent i = new Intent(activity, RalnevanLoginActivity.class);
				activity.startActivity(i);
			}

		}

	}

	/**
	 * Handles a result obtained elsewhere as if it came from an id/password login, so success
	 * finishes the current activity and failure shows the API login toast.
	 */
	public void doThirdPartResponseTask(LoginResponseEntity _entity, Activity activity) {
		
		ActivityWarehouse.closeAllActivities();
		parseSdkType(_entity, true, false);
		
	}
	
	/**
	 * Stores everything a successful login returns. That covers the SSO token, the Facebook token
	 * and the user id for native code and the platform. It also sends the install referrer (TW
	 * only) and the startup data, shows the welcome toast and passes the credentials to the login
	 * controller.
	 */
	private void doResponseTask(LoginResponseEntity entity) {
		
		MLog.v(TAG, "Marlo-- updating credentials info...");
		
		MLog.d(TAG, "Marlo-- name:" + entity.getUser_name());
		MLog.d(TAG, "Marlo-- id:" + entity.getUser_id());
		
		// The literal string "null" is treated like a missing token and is not written.
		if(entity.getToken() != null && !"null".equals(entity.getToken())) {
			MLog.v(TAG, "write token");
			Utility.writeToken(new Sso(entity.getToken(), entity.getUser_id(), entity.getUser_name()));
		}
		// The Facebook token is stored only when isfacebook equals 1.
		if(entity.getIsfacebook() == 1) {
			MbgFacebook.setToken(entity.getFacebook_token());
		}
		
		String appInfo = entity.getApp_info();
		String userId = entity.getUser_id(); 
		// The native and platform user id are set only for a non-null id, while GlobalVAR.userid
		// is assigned even when it is null.
		if(userId != null) {
			setUserId(userId);
		}
		GlobalVAR.userid = userId;
		//send install referrer
		if (GlobalVAR.REGION == Ralnevan.Region.TW){
			// The preference flag "1" means the referrer was already sent. Otherwise, when the
			// listener exists, a known referrer goes to onInstall and a missing one leads to a
			// _send_rc LoginTaskRequest.
			PreferencesUtils pUtils = new PreferencesUtils(Ralnevan.getCurrentActivity());
			//判断是否已经发起过referrer请求了
			if(pUtils.getCommonString("ralnevan_install_referrer_flag") == null 
					|| !pUtils.getCommonString("ralnevan_install_referrer_flag").equals("1")){
				MLog.d(TAG,"Has not sent Install referrer when logging");
				//判断登录前是否收到了referrer
				String referrer = TrackingReceiver.getInstallReferrer(Ralnevan.getCurrentActivity());
				if(referrer != null && (TrackingReceiver.getInstallReferrerBeforeLoginCompleteListenner()!=null)){
					MLog.d(TAG, "send referrer when login complete");
					TrackingReceiver.getInstallReferrerBeforeLoginCompleteListenner().onInstall(TrackingReceiver.getInstallReferrer(Ralnevan.getCurrentActivity()));
				}else if(referrer == null && (TrackingReceiver.getInstallReferrerBeforeLoginCompleteListenner()!=null)){
					MLog.d(TAG, "send referrer after logging");
					// The request object is created only for what its constructor does; no
					// reference is kept.
					@SuppressWarnings("unused")
					LoginTaskRequest loginTaskRequest = new LoginTaskRequest(Ralnevan.getCurrentActivity(), "_send_rc",false);
				}
			}
		}

		// 发送startup信息
		DataCollectCenter dc = DataCollectCenter.getInstance();
		
		// get info
		dc.getCommonInfo();
		// Startup info is Base64-encoded and sent only when the extracted text is non-empty.
		String info = dc.extractInfo();
		String encodedInfo = "";
		// If encoding throws, encodedInfo stays "" and that empty value is still sent.
		if (info != null && !"".equals(info)) {
			try {
				encodedInfo = CustomBase64.encode(info);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			dc.sendDataInfo(encodedInfo, new HttpUtils.ResponseListener() {
				@Override
				public void onSuccess(InputStream stream) {
				}

				@Override
				public void onSuccess(String ret) {
					String decodeString = null;
					try {
						JSONObject json = new JSONObject(ret);
						decodeString = json.optString("ex", "");
						// Collected info is cleared only after the server reply parses as JSON, so
						// a parse failure keeps it.
						DataCollectCenter.getInstance().clearInfo();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					MLog.d(TAG, "decode startup message is: " + decodeString);
					MLog.d(TAG, "send startup info successfully ");
				}

				@Override
				public void onFail(String message) {
					MLog.d(TAG, "send startup info Fail ");
				}
			});
		}
		if(!GlobalVAR.isShortCut)
		{
			// The welcome toast is skipped when the game was started from a shortcut.
			Utility.toastWelcome(ActivityStorage.getInstance().getCurrent(), 
					entity.getUser_name(), entity.isModified());
		}

		CookieSyncManager.getInstance().sync();
		
		//initiate expiresIn
		int expiresIn = 3600;
		
		// Falls back to 3600 when the credentials chain is missing (the exception is swallowed) or
		// the value is non-positive, for example 0 becomes 3600.
		try {
			expiresIn = entity.getCredentialsInfo().getCredentials().getExpiresIn();
			if(expiresIn <= 0) {
				expiresIn = 3600;
			}
		} catch (Exception e) {
			// do nothing
		}

		// The controller receives the raw credentials JSON from doNativeLoginTask, the app info
		// and the expiry; an SDKException there is only printed.
		try {
			// a response without a credentials section gives no credentials JSON
			((CNLoginController)CNLoginController.getInstance()).updatingCredentialsInfo(entity.getCredentialsInfo() == null ? null : entity.getCredentialsInfo().getCredentialsJson(), appInfo, expiresIn);
		} catch (SDKException e1) {
			e1.printStackTrace();
		}
	}
	
	  /**
	   * Sends the user id to native code as JSON holding the SET_USER_ID ordinal as the method,
	   * then sets it on the platform even if the native call failed.
	   */
	  private void setUserId(String userId)
	  {
	    try
	    {
	      JSONObject json = new JSONObject();
	      json.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
	      json.put("user_id", userId);
	      String ret = JNIProxy.callNativeCNLogin(json.toString());
	      MLog.v(TAG, "setUserId returns "+ret);
	    }
	    catch (Exception e)
	    {
	      MLog.e(TAG, "json serialize error:", e);
	      
	    }
	    Platform.getInstance().setUserId(userId);
	  }

	/**
	 * The dialog cannot be dismissed without a choice. Exit ends the process, and retry restarts
	 * the whole flow from the announcement check with the current activity as context.
	 */
	public void showServerErrorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent());

		builder.setCancelable(false).setNegativeButton(
				RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Dialog_exit"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						System.exit(0);
					}
				}).setPositiveButton(RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Dialog_retry"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						doCheckAnnouncementTask(Ralnevan.getCurrentActivity());

					}
				});
		AlertDialog error = builder.create();
		error.setMessage(RalnevanResource.getInstance().getString("mbga_SdkChkAndAuthTask_Server_error"));
		try {
		// A BadTokenException, thrown when the activity window is no longer valid, is swallowed,
		// so no dialog appears in that case.
		error.show();
		} catch(WindowManager.BadTokenException e) {
			// do nothing
		}
	}
	/**
	 * Created in doCheckAnnouncementTask and split when each native login request completes.
	 */
	public static RalnevanTimingLogger s_TimingLogger = null;

	@Override
	public void onDialogCancelBtnClick() {
		// Resumes the flow at the announcement check, using the announcement stored earlier.
		checkAnnouncement();
	}

	@Override
	public void onComeBackToContinueLogin() {
		// Resumes the flow at the alliance check after the announcement screen hands control back.
		checkAlliance();
	}
	
	private void showFirstWelcomeBar(String title, String content ,String button_text) {
		RalnevanResource R = RalnevanResource.getInstance();
		// Shown over the game activity rather than the login activity, which was already finished
		// on success.
		FirstWelcomeDialog dialog = new FirstWelcomeDialog(GlobalVAR.gameActivity, R.getStyle("ralnevan_login_dialog"));
		dialog.setContent(title, content, button_text);


		Window win = dialog.getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		// Sets the window's x and y offsets to zero before showing the dialog.
		params.x = 0;
		params.y = 0;

		win.setAttributes(params);
		dialog.show();
	}

	public void doThirdPartLoginWithWebview(String webUrl) {
		
		// Opens the web page through the application context, then finishes the login activity if
		// it is the current one.
		WeakAccountActivity.actionWeakAccount(ActivityStorage.getInstance().getCurrent().getApplicationContext(),
				webUrl);

		try {
			if (Ralnevan.getCurrentActivity() instanceof RalnevanLoginActivity) {
				Ralnevan.getCurrentActivity().finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
