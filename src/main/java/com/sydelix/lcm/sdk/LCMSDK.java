package com.sydelix.lcm.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieSyncManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.cn.CNLoginController;
import com.ralnevan.android.cn.CNServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.nativelogin.entity.AnnouncementEntity;
import com.ralnevan.android.cn.nativelogin.http.NativeLoginTask;
import com.ralnevan.android.cn.nativelogin.model.RequestUtils;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.cn.nativelogin.utils.JsonUtils;
import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotificationService;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;
import com.ralnevan.android.utils.UserAgentConfig;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.utils.RalnevanResource;
import com.sydelix.lcm.sdk.activation.LCMActivation;
import com.sydelix.lcm.sdk.announcement.LCMAnnouncement;
import com.sydelix.lcm.sdk.bank.VCBundle;
import com.sydelix.lcm.sdk.tools.LCMToolsSpUtil;
import com.sydelix.lcm.sdk.update.LCMUpdater;
import com.sydelix.lcm.sdk.user.IdBean;
import com.sydelix.lcm.sdk.user.User;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import com.ralnevan.android.cn.nativelogin.model.LoginTaskRequest;
import com.ralnevan.android.TrackingReceiver;

/**
 * The SDK the game calls. init sets the platform layer up (settings, servers, login controller,
 * push values) and reports through the game's EventHandler; the platform's results (login, token
 * updates, logout, errors, push messages) reach the game through the same handler.
 * <p>
 * Every EventHandler call and listener answer is made on the main thread.
 */
public class LCMSDK {

	private static final String TAG = "LCMSDK";

	/**
	 * The game's receiver of the SDK's events.
	 */
	public interface EventHandler {
		/** A push message: its text and its extras as a JSON object text. */
		void onRemoteMessage(String message, String extras);

		/** init is done; the initializer carries the error when the SDK could not be set up. */
		void onInitComplete(LCMInitializer lcmInitializer);

		void onSessionError(LCMError error);

		/** The access token was renewed while the same user stays logged in. */
		void onSessionUpdate(String accessToken, User user);

		void onUpdate(LCMUpdater updater);

		void onAnnouncement(LCMAnnouncement announcement);

		void onActivation(LCMActivation activation);

		void onLogoutComplete(String extra);

		/** The user confirmed quitting (LCMSDK.quit). */
		void onQuitComplete(String extra);

		/** A login completed. */
		void onLoginComplete(String accessToken, User user);
	}

	/** The answer of recover for each order it recovers. */
	public interface OnRepayListener {
		/**
		 * @param dataSignature the recovered transaction's id
		 * @param jo orderId, payType, developerPayload (the purchase memo) and sku
		 */
		void onComplete(String dataSignature, JSONObject jo);

		void onError(int errorCode, String errorMsg);
	}

	public interface OnRealNameListener {
		/** error null: registered; otherwise REAL_NAME_CANCEL or REAL_NAME_CANCEL_AND_CAN_SKIP. */
		void onComplete(String realnameMessage, LCMError error);
	}

	public interface OnGetAllUserIdsComplete {
		void onComplete(List<IdBean> idBeanList, LCMError error);
	}

	public interface OnSwitchUserComplete {
		void onComplete(User fromUser, User toUser, String slidToken, LCMError error);
	}

	public interface OnResetUserComplete {
		void onComplete(User fromUser, User toUser, String slidToken, LCMError error);
	}

	/** A switch or reset waiting for its login. */
	private interface UserChange {
		void onComplete(User fromUser, User toUser, String slidToken, LCMError error);
	}

	private static Activity sActivity;
	private static EventHandler sHandler;
	private static boolean sInitialized = false;

	private static boolean sLoggedIn = false;
	private static boolean sLoginPending = false;
	private static User sCurrentUser;
	private static String sAccessToken;
	private static User sUserChangeFrom;
	private static UserChange sUserChange;
	private static boolean sFreezeReported = false;

	private static String sExtraUid;
	private static String sExtraExt;

	private static Handler sMainHandler;

	private LCMSDK() {
	}

	/***********************************************************
	 * Set-up
	 ***********************************************************/

	/**
	 * Sets the SDK up again after a failed init (the game's retry).
	 */
	public static void init(Activity activity, EventHandler handler) {
		init(activity, handler, null, null);
	}

	/**
	 * Sets the platform layer up for the game activity and reports handler.onInitComplete.
	 *
	 * @param consumerKey the game's consumer key, or null to use the one of the login's app info
	 * @param consumerSecret its secret, or null
	 */
	public static void init(Activity activity, EventHandler handler, String consumerKey,
			String consumerSecret) {
		MLog.d(TAG, "init");
		sActivity = activity;
		sHandler = handler;
		LCMError error = null;
		try {
			setUpPlatform(activity, consumerKey, consumerSecret);
			sInitialized = true;
		} catch (Exception e) {
			MLog.e(TAG, "init failed", e);
			sInitialized = false;
			error = new LCMError(LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR, String.valueOf(e.getMessage()));
		}
		if (error == null) {
			showSplash();
		}
		final LCMInitializer initializer = new LCMInitializer(error);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (sHandler != null) {
					sHandler.onInitComplete(initializer);
				}
			}
		});
	}

	private static void setUpPlatform(Activity activity, String consumerKey, String consumerSecret)
			throws SDKException {
		Context context = activity.getApplicationContext();
		Ralnevan.setCurrentActivity(activity);
		CookieSyncManager.createInstance(context);

		// the resource reader first: GlobalVAR.init reads the market settings through it
		RalnevanResource.getInstance().initialize(context);
		GlobalVAR.init(activity);

		CNServerConfig config = CNServerConfig.setup(context);
		// the tools screen's stored choices; the menubar's tools entry follows the settings
		LCMMenubar.sTools = config.getServerMode() == Ralnevan.ServerMode.SANDBOX;
		LCMToolsSpUtil tools = new LCMToolsSpUtil(context);
		String sandbox = tools.getCommonString("CONFIG_SANDBOX");
		if (sandbox.length() > 0) {
			config = config.withServerMode("true".equals(sandbox) ? Ralnevan.ServerMode.SANDBOX
					: Ralnevan.ServerMode.PRODUCTION);
		}
		String version = tools.getCommonString("CONFIG_APP_VERSION");
		if (version.length() > 0) {
			GlobalVAR.appVersion = version;
		}
		new GlobalVAR().setRegion(config.getRegion());
		GlobalVAR.initServerVariable();
		GlobalVAR.userAgent = GlobalVAR.DEFAULT_USER_AGENT + " " + new UserAgentConfig().getTarget()
				+ "-android/" + GlobalVAR.sdkVersion;
		GlobalVAR.gameId = config.getAppId();

		CNLoginController controller = new CNLoginController();
		if (consumerKey != null && consumerSecret != null) {
			controller.setConsumerInfo(consumerKey, consumerSecret);
		}
		LoginController.setInstance(controller);

		// the values the push service and the welcome toast read
		PreferencesUtils prefs = new PreferencesUtils(context);
		prefs.setCommonString("XMPP_REGION", config.getRegion().name());
		prefs.setCommonString("XMPP_APPID", config.getAppId());
		SharedPreferences clientPrefs = context.getSharedPreferences("client_preferences", 0);
		clientPrefs.edit().putString("XMP_ENV", config.getServerMode().name()).commit();

		// a referrer that comes before the login completes is sent with "_send_rc"
		TrackingReceiver.setInstallReferrerBeforeLoginCompleteListenner(new TrackingReceiver.OnInstallReferrerListener() {
			@Override
			public void onInstall(String referrer) {
				new LoginTaskRequest(Ralnevan.getCurrentActivity(), "_send_rc", false);
			}
		});

		RalnevanAlliance alliance = RalnevanAlliance.getInstance();
		alliance.setGameActivity(activity);
		alliance.setCurrentActivity(activity);
		alliance.onCreate(activity);

		MLog.d(TAG, "platform set up: server=" + GlobalVAR.API_SERVER + " game=" + GlobalVAR.gameId);
	}

	private static void showSplash() {
		if ("true".equalsIgnoreCase(GlobalVAR.hideSplash) || "1".equals(GlobalVAR.hideSplash)) {
			return;
		}
		try {
			LoginController.getInstance().showSplashScreen();
		} catch (Exception e) {
			MLog.e(TAG, "showSplash failed", e);
		}
	}

	/**
	 * Starts the platform's login flow: with the announcement check first (start), or straight at
	 * SSO / check-status (login, restart, user switch).
	 */
	static void startLoginFlow(boolean withAnnouncement) {
		sLoginPending = true;
		if (withAnnouncement) {
			NativeLoginTask.getInstance().doCheckAnnouncementTask(sActivity);
		} else {
			NativeLoginTask.getInstance().doCheckOrAuthTask();
		}
	}

	/** The game activity given to init. */
	public static Activity getLCMActivity() {
		return sActivity;
	}

	public static boolean getDebugMode() {
		return MLog.isDebug();
	}

	public static void setDebugMode(boolean debug) {
		MLog.setDebug(debug);
	}

	/***********************************************************
	 * Login
	 ***********************************************************/

	/** Logs in (again): SSO with the stored token, check-status, or the login screen. */
	public static void login() {
		if (!sInitialized) {
			MLog.e(TAG, "login before init");
			return;
		}
		startLoginFlow(false);
	}

	/**
	 * Logs the user out at the server and forgets the stored token; the game gets
	 * onLogoutComplete.
	 */
	public static void logout() {
		if (!sInitialized) {
			MLog.e(TAG, "logout before init");
			return;
		}
		try {
			LoginController.getInstance().logout();
		} catch (SDKException e) {
			MLog.e(TAG, "logout", e);
		}
		Utility.removeToken();
	}

	/** Asks the user whether to quit the game; on yes the game gets onQuitComplete. */
	public static void quit() {
		final Activity activity = sActivity;
		if (activity == null) {
			return;
		}
		RalnevanResource r = RalnevanResource.getInstance();
		new AlertDialog.Builder(activity)
				.setTitle(r.getString("mbga_note"))
				.setMessage(r.getString("exit"))
				.setPositiveButton(r.getString("mbga_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (sHandler != null) {
							sHandler.onQuitComplete("");
						}
					}
				})
				.setNegativeButton(r.getString("mbga_cancel"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/** true when the platform's servers are the sandbox ones. */
	public static boolean isSandbox() {
		try {
			return CNServerConfig.getInstance().getServerMode() == Ralnevan.ServerMode.SANDBOX;
		} catch (SDKException e) {
			return false;
		}
	}

	/** The channel's affcode of the market settings. */
	public static String getAffcode() {
		return GlobalVAR.affcode;
	}

	/** Values that travel with each purchase (in its transaction's comment). */
	public static void setExtra(String uid, String ext) {
		sExtraUid = uid;
		sExtraExt = ext;
	}

	public static String getExtraUid() {
		return sExtraUid;
	}

	public static String getExtraExt() {
		return sExtraExt;
	}

	/***********************************************************
	 * Lifecycle of the game activity
	 ***********************************************************/

	public static void resume(Activity activity) {
		Ralnevan.setRootActivityPaused(false);
		if (!sInitialized) {
			return;
		}
		Ralnevan.setCurrentActivity(activity);
		RalnevanAlliance.getInstance().setCurrentActivity(activity);
		RalnevanAlliance.getInstance().onResume(activity);
		if (sLoggedIn) {
			// renews the session (token update) when the game comes back
			try {
				LoginController.getInstance().onResume();
			} catch (SDKException e) {
				MLog.e(TAG, "resume", e);
			}
		}
		reportFreezeIfNeeded();
	}

	public static void pause(Activity activity) {
		Ralnevan.setRootActivityPaused(true);
		if (!sInitialized) {
			return;
		}
		RalnevanAlliance.getInstance().onPause(activity);
		try {
			LoginController.getInstance().onPause();
		} catch (SDKException e) {
			MLog.e(TAG, "pause", e);
		}
	}

	public static void onStop(Activity activity) {
		// a frozen account's screen covers the game: tell the game once
		reportFreezeIfNeeded();
	}

	public static void onRestart(Activity activity) {
		// the platform keeps no state across a stop; resume renews the session
		MLog.d(TAG, "onRestart " + activity);
	}

	public static void onDestroy(Activity activity) {
		reportFreezeIfNeeded();
		LCMMenubar.remove();
		if (!sInitialized) {
			return;
		}
		RalnevanAlliance.getInstance().onDestory(activity);
		try {
			LoginController controller = LoginController.getInstance();
			if (controller instanceof CNLoginController) {
				((CNLoginController) controller).releaseResource();
			}
		} catch (SDKException e) {
			MLog.e(TAG, "onDestroy", e);
		}
		if (activity == sActivity) {
			sInitialized = false;
		}
	}

	/**
	 * A result for the game activity; the platform starts nothing for a result from it.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		MLog.d(TAG, "onActivityResult request=" + requestCode + " result=" + resultCode);
	}

	/**
	 * Keeps the new intent on the activity: the login controller reads an SSO hand-over from the
	 * activity's intent when the activity resumes.
	 */
	public static void onNewIntent(Activity activity, Intent intent) {
		activity.setIntent(intent);
	}

	/** Keeps the platform's screen size current. */
	public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		GlobalVAR.screenWidth = dm.widthPixels;
		GlobalVAR.screenHeight = dm.heightPixels;
		MLog.d(TAG, "screen " + GlobalVAR.screenWidth + "x" + GlobalVAR.screenHeight);
	}

	/**
	 * Reads the phone values again once the phone-state permission is granted (they are empty
	 * without it).
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (permissions == null || grantResults == null || sActivity == null) {
			return;
		}
		for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
			if (Manifest.permission.READ_PHONE_STATE.equals(permissions[i])
					&& grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				Context context = sActivity.getApplicationContext();
				try {
					GlobalVAR.imei = Utility.getIMEI(context);
					GlobalVAR.imsi = Utility.getIMSI(context);
					GlobalVAR.carrier = Utility.getCarrier(context);
				} catch (Exception e) {
					MLog.e(TAG, "phone values", e);
				}
			}
		}
	}

	private static void reportFreezeIfNeeded() {
		if (GlobalVAR.userFreeze && !sFreezeReported && sHandler != null) {
			sFreezeReported = true;
			final EventHandler handler = sHandler;
			runOnMain(new Runnable() {
				@Override
				public void run() {
					handler.onSessionError(new LCMError(LCMError.ErrorType.AUTH_USER_FREEZE_PERMANENT));
				}
			});
		}
	}

	/***********************************************************
	 * From the platform (JNIProxy, C2DMBaseReceiver)
	 ***********************************************************/

	/**
	 * An access token arrived (JNIProxy ON_TOKEN_UPDATED). The one that completes a login becomes
	 * onLoginComplete, later ones for the same user onSessionUpdate.
	 */
	public static void onPlatformTokenUpdated(String token, String userId) {
		if (token == null || token.length() == 0) {
			MLog.w(TAG, "token update without token");
			return;
		}
		String nickname = "";
		Sso sso = null;
		try {
			sso = Utility.readToken();
		} catch (Exception e) {
			MLog.w(TAG, "readToken", e);
		}
		if (sso != null && userId != null && userId.equals(sso.getUserId()) && sso.getUsername() != null) {
			nickname = sso.getUsername();
		}
		final User user = User.fromPlatformId(userId, nickname);
		final boolean completesLogin = sLoginPending || !sLoggedIn || sCurrentUser == null
				|| !sCurrentUser.equals(user);
		sLoggedIn = true;
		sCurrentUser = user;
		sAccessToken = token;
		final String accessToken = token;
		final UserChange change;
		final User from;
		if (completesLogin) {
			sLoginPending = false;
			change = sUserChange;
			from = sUserChangeFrom;
			sUserChange = null;
			sUserChangeFrom = null;
		} else {
			change = null;
			from = null;
		}
		MLog.d(TAG, (completesLogin ? "login complete: " : "session update: ") + user);
		// the push poll needs the login cookie; the push receiver acts in the CN region only
		if (completesLogin && sActivity != null && GlobalVAR.REGION == Ralnevan.Region.CN) {
			NotificationService.startService(sActivity.getApplicationContext());
		}
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (sHandler != null) {
					if (completesLogin) {
						sHandler.onLoginComplete(accessToken, user);
					} else {
						sHandler.onSessionUpdate(accessToken, user);
					}
				}
				if (change != null) {
					change.onComplete(from, user, accessToken, null);
				}
			}
		});
	}

	/** The session was deleted (JNIProxy DELETE_USER_SESSION): the logout is complete. */
	public static void onPlatformSessionDeleted() {
		sLoggedIn = false;
		sCurrentUser = null;
		sAccessToken = null;
		AppInfo.clear();
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (sHandler != null) {
					sHandler.onLogoutComplete("");
				}
			}
		});
	}

	/** The server asks for a login (JNIProxy ON_LOGIN_REQUIRED): the login screen opens. */
	public static void onPlatformLoginRequired() {
		sLoginPending = true;
		runOnMain(new Runnable() {
			@Override
			public void run() {
				Platform.getInstance().onLoginRequired();
			}
		});
	}

	/** A platform page failed to load (JNIProxy WEBVIEW_DIALOG_ON_ERROR). */
	public static void onPlatformSessionError(com.ralnevan.android.Error error) {
		final LCMError lcmError = LCMError.fromPlatformError(LCMError.ErrorType.WEBVIEW_ERROR, error);
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (sHandler != null) {
					sHandler.onSessionError(lcmError);
				}
			}
		});
	}

	/** A push message (C2DMBaseReceiver). */
	public static void onRemoteMessage(final String message, final String extras) {
		runOnMain(new Runnable() {
			@Override
			public void run() {
				if (sHandler != null) {
					sHandler.onRemoteMessage(message, extras);
				} else {
					MLog.w(TAG, "push message without game: " + message);
				}
			}
		});
	}

	/***********************************************************
	 * Announcement
	 ***********************************************************/

	/**
	 * Asks the announcement API again; a pop-up announcement reaches the game as onAnnouncement.
	 */
	public static void checkAnnouncement() {
		if (!sInitialized) {
			return;
		}
		String url = new RequestUtils(sActivity).getCheckAnnouncementRequest();
		if (url == null) {
			return;
		}
		SimpleHttp.get(url, new SimpleHttp.Callback() {
			@Override
			public void onResponse(int status, String body) {
				if (status != 200) {
					MLog.e(TAG, "announcement check answered " + status);
					return;
				}
				AnnouncementEntity entity = null;
				try {
					entity = new JsonUtils().parseAnnouncementEntityFromJson(body);
				} catch (Exception e) {
					MLog.e(TAG, "announcement answer", e);
				}
				if (entity != null && "pop_up_announce".equals(entity.getSdk_chk_type())
						&& entity.getView_url() != null && entity.getView_url().length() > 0
						&& sHandler != null) {
					sHandler.onAnnouncement(new LCMAnnouncement(entity.getView_url(), false, null));
				}
			}

			@Override
			public void onFailure(IOException e) {
				MLog.e(TAG, "announcement check failed: " + e);
			}
		});
	}

	/***********************************************************
	 * Bank
	 ***********************************************************/

	/**
	 * Recovers the orders paid but not delivered: each pending transaction of one of vcBundles is
	 * closed and reported to listener.onComplete(transaction id, payInfo).
	 */
	public static void recover(Activity activity, List<VCBundle> vcBundles, final OnRepayListener listener) {
		final Set<String> skus = new HashSet<String>();
		if (vcBundles != null) {
			for (VCBundle bundle : vcBundles) {
				skus.add(bundle.getSku());
			}
		}
		Debit.getPendingTransactions(new Debit.OnProcessTransactionComplete() {
			@Override
			public void onSuccess(Debit.Transaction transaction) {
				String sku = null;
				if (transaction.getItems() != null && transaction.getItems().size() > 0
						&& transaction.getItems().get(0).getItem() != null) {
					sku = transaction.getItems().get(0).getItem().getId();
				}
				if (!skus.contains(sku)) {
					MLog.w(TAG, "pending transaction " + transaction.getId() + " of unknown sku " + sku);
					return;
				}
				Debit.closeTransaction(transaction.getId(), new Debit.OnProcessTransactionComplete() {
					@Override
					public void onSuccess(Debit.Transaction closed) {
						listener.onComplete(closed.getId(), VCBundle.payInfoOf(closed));
					}

					@Override
					public void onError(com.ralnevan.android.Error error) {
						listener.onError(error.getCode(), error.getDescription());
					}
				});
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				listener.onError(error.getCode(), error.getDescription());
			}
		});
	}

	/***********************************************************
	 * Real name
	 ***********************************************************/

	/** Whether the logged-in user must register the real name (the login's app info says so). */
	public static boolean isUserNeedRealNameRegister(Activity activity) {
		return sLoggedIn && AppInfo.isRealNameRequired();
	}

	/**
	 * Opens the server's real-name page; when it closes, asks the server whether the user is
	 * registered and answers listener.
	 */
	public static void doRealNameAuth(final Activity activity, final OnRealNameListener listener) {
		String path = AppInfo.getRealNameUrl();
		if (!sInitialized || path.length() == 0) {
			listener.onComplete("", realNameNotDone(null));
			return;
		}
		ScreenWatcher.runWhenClosed(WeakAccountActivity.class, new Runnable() {
			@Override
			public void run() {
				String base = GlobalVAR.API_SERVER + "/_real_name_status";
				String url = base + new RequestUtils(activity).getLoginRequestParams(base);
				SimpleHttp.get(url, new SimpleHttp.Callback() {
					@Override
					public void onResponse(int status, String body) {
						boolean registered = false;
						if (status == 200) {
							try {
								registered = new JSONObject(body).optBoolean("registered", false);
							} catch (Exception e) {
								MLog.e(TAG, "real name answer", e);
							}
						}
						if (registered) {
							AppInfo.setRealNameRequired(false);
							listener.onComplete("registered", null);
						} else {
							listener.onComplete("", realNameNotDone(status == 200 ? null : "status " + status));
						}
					}

					@Override
					public void onFailure(IOException e) {
						listener.onComplete("", realNameNotDone(e.toString()));
					}
				});
			}
		});
		WeakAccountActivity.actionWeakAccount(activity.getApplicationContext(), path, true);
	}

	private static LCMError realNameNotDone(String msg) {
		LCMError.ErrorType type = AppInfo.isRealNameSkippable()
				? LCMError.ErrorType.REAL_NAME_CANCEL_AND_CAN_SKIP : LCMError.ErrorType.REAL_NAME_CANCEL;
		return msg == null ? new LCMError(type) : new LCMError(type, msg);
	}

	/***********************************************************
	 * Accounts of this device (tools screen)
	 ***********************************************************/

	private static String toolsUrl(Context context, String path) {
		String base = GlobalVAR.API_SERVER + path;
		return base + new RequestUtils(context).getLoginRequestParams(base);
	}

	/** null when the answer is no error; otherwise the error it carries. */
	private static LCMError answerError(int status, JSONObject json) {
		if (status != 200) {
			return new LCMError(LCMError.ErrorType.NETWORK_ERROR, status, "HTTP " + status);
		}
		if (json == null) {
			return new LCMError(LCMError.ErrorType.SERVER_ERROR, "bad answer");
		}
		JSONObject error = json.optJSONObject("error");
		if (error != null) {
			return new LCMError(LCMError.ErrorType.SERVER_ERROR, error.optInt("code",
					LCMError.ErrorType.SERVER_ERROR.getErrorCode()), error.optString("description"));
		}
		return null;
	}

	private static JSONObject parse(String body) {
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			return null;
		}
	}

	/** The accounts this device has logged in with, from the server. */
	public static void getAllUserIds(Activity activity, final OnGetAllUserIdsComplete listener) {
		if (!sInitialized || activity == null) {
			listener.onComplete(null, new LCMError(LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR));
			return;
		}
		SimpleHttp.get(toolsUrl(activity, "/tools/accounts"), new SimpleHttp.Callback() {
			@Override
			public void onResponse(int status, String body) {
				JSONObject json = parse(body);
				LCMError error = answerError(status, json);
				if (error != null) {
					listener.onComplete(null, error);
					return;
				}
				List<IdBean> list = new ArrayList<IdBean>();
				JSONArray accounts = json.optJSONArray("accounts");
				if (accounts != null) {
					for (int i = 0; i < accounts.length(); i++) {
						JSONObject account = accounts.optJSONObject(i);
						if (account != null) {
							list.add(IdBean.fromJson(account));
						}
					}
				}
				listener.onComplete(list, null);
			}

			@Override
			public void onFailure(IOException e) {
				listener.onComplete(null, new LCMError(LCMError.ErrorType.NETWORK_ERROR, e.toString()));
			}
		});
	}

	/**
	 * Logs in as another account of this device; listener gets both users and the new token once
	 * that login completes.
	 */
	public static void switchUser(Activity activity, String lid, final OnSwitchUserComplete listener) {
		if (!sInitialized || activity == null) {
			listener.onComplete(sCurrentUser, null, null, new LCMError(LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR));
			return;
		}
		String url;
		try {
			url = toolsUrl(activity, "/tools/switch") + "&lid=" + URLEncoder.encode(lid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		changeUser(url, new UserChange() {
			@Override
			public void onComplete(User fromUser, User toUser, String slidToken, LCMError error) {
				listener.onComplete(fromUser, toUser, slidToken, error);
			}
		});
	}

	/**
	 * Forgets the stored token and logs in with a new one-click account of this device; listener
	 * gets both users and the new token once that login completes.
	 */
	public static void resetUser(Activity activity, final OnResetUserComplete listener) {
		if (!sInitialized || activity == null) {
			listener.onComplete(sCurrentUser, null, null, new LCMError(LCMError.ErrorType.AUTH_STORE_ACCOUNT_ERROR));
			return;
		}
		String url = toolsUrl(activity, "/tools/reset");
		Utility.removeToken();
		changeUser(url, new UserChange() {
			@Override
			public void onComplete(User fromUser, User toUser, String slidToken, LCMError error) {
				listener.onComplete(fromUser, toUser, slidToken, error);
			}
		});
	}

	/**
	 * Asks the server for an account's SSO token, stores it and runs the SSO login with it.
	 */
	private static void changeUser(String url, final UserChange change) {
		final User from = sCurrentUser;
		SimpleHttp.post(url, new SimpleHttp.Callback() {
			@Override
			public void onResponse(int status, String body) {
				JSONObject json = parse(body);
				LCMError error = answerError(status, json);
				String token = json == null ? "" : json.optString("token");
				String userId = json == null ? "" : json.optString("user_id");
				if (error == null && (token.length() == 0 || userId.length() == 0)) {
					error = new LCMError(LCMError.ErrorType.SERVER_ERROR, "no account in answer");
				}
				if (error != null) {
					change.onComplete(from, null, null, error);
					return;
				}
				Utility.writeToken(new Sso(token, userId, json.optString("user_name")));
				sUserChangeFrom = from;
				sUserChange = change;
				startLoginFlow(false);
			}

			@Override
			public void onFailure(IOException e) {
				change.onComplete(from, null, null, new LCMError(LCMError.ErrorType.NETWORK_ERROR, e.toString()));
			}
		});
	}

	/***********************************************************
	 * Menubar
	 ***********************************************************/

	/** Shows the floating bar at its last corner. */
	public static void showMenubar(Activity activity) {
		LCMMenubar.show(activity, -1);
	}

	/** Shows the floating bar; position 0 to 3 picks a corner, a negative one keeps the last. */
	public static void showMenubar(Activity activity, int position) {
		LCMMenubar.show(activity, position);
	}

	public static void hideMenubar(Activity activity) {
		LCMMenubar.hide(activity);
	}

	/***********************************************************
	 * Helpers
	 ***********************************************************/

	/** A string resource of the app by name, or fallback when it has none. */
	public static String text(String name, String fallback) {
		String value = null;
		try {
			value = RalnevanResource.getInstance().getString(name);
		} catch (Exception e) {
			value = null;
		}
		return value == null ? fallback : value;
	}

	private static synchronized Handler mainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	/** Runs r now when on the main thread, else posts it there. */
	public static void runOnMain(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mainHandler().post(r);
		}
	}
}
