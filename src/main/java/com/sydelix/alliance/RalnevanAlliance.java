/*
 * Routes a game's login, logout and lifecycle calls to a per-channel utility class chosen by an
 * affcode string, loading it by reflection from a map of affcode to class name. executeLogin
 * stores the affcode as the current channel, and later logout and lifecycle calls branch on that
 * stored value. Before any login it is "non_naked": logout then succeeds at once and the lifecycle
 * methods make no calls. Each reflective call gets the class's static getInstance result and
 * invokes a named method on it. execute separately stores the user agent and cookie domain in
 * static fields and starts an activity parsed from an intent URI.
 */
package com.sydelix.alliance;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.sydelix.alliance.utils.AllianceMLog;
import com.sydelix.alliance.utils.RalnevanResource;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.HashMap;

public class RalnevanAlliance {
	private static final String TAG = "RalnevanAlliance";

	/**
	 * Created lazily by getInstance with no locking. The first caller creates the instance that
	 * every later call shares.
	 */
	private static RalnevanAlliance mAllianceBase = null;
	public static final int ALLIANCE_REQUEST_CODE = 1;
	public static final int ALLIANCE_COIN_HIST_REFRESH_CODE = 9;

	private Activity mActivity;
	private Activity gameActivity;
	private String mChannelName;
	/**
	 * Both are static so BaseActivity can read COOKIE_DOMAIN without an instance. They stay null
	 * until execute runs.
	 */
	public static String USER_AGENT;
	public static String COOKIE_DOMAIN;

	public static RalnevanAlliance getInstance() {
		if (mAllianceBase == null) {
			mAllianceBase = new RalnevanAlliance();
		}

		return mAllianceBase;
	}

	/**
	 * Keys are affcodes. A key that is missing gives a null class name, and Class.forName then
	 * throws; the reflective helpers catch that and log it.
	 */
	private HashMap<String, String> channelUtilityMap;

	private RalnevanAlliance() {
		AllianceMLog.w("RalnevanAlliance", "RalnevanAlliance_CN_Common v1.0");
		// Default channel, meaning no login has run yet; executeLogout and onResume test for it by
		// name.
		mChannelName = "non_naked";
		initUtilityMap();

	}

	/**
	 * The accepted list in executeLogin holds exactly these keys, so a new channel needs an entry
	 * both here and there.
	 */
	private void initUtilityMap() {
		channelUtilityMap = new HashMap<String, String>();
		channelUtilityMap.put("anzhi",
				"com.sydelix.anzhi.AnzhiUtility");
		channelUtilityMap.put("appchina",
				"com.sydelix.appchina.AppChinaUtility");
		channelUtilityMap.put("downjoy",
				"com.sydelix.downjoy.DownjoyUtility");
		channelUtilityMap
				.put("duoku", "com.sydelix.duoku.DuokuUtility");
		channelUtilityMap
				.put("fgwan", "com.sydelix.fgwan.FgwanUtility");
		channelUtilityMap.put("huawei",
				"com.sydelix.huawei.HuaweiUtility");
		channelUtilityMap.put("ifox", "com.sydelix.ifox.IfoxUtility");
		channelUtilityMap.put("lenovo",
				"com.sydelix.lenovo.LenovoUtility");
		channelUtilityMap.put("menhu", "com.sydelix.menhu.MenhuUtility");
		channelUtilityMap
				.put("mumayi", "com.sydelix.mumayi.MumayiUtility");
		channelUtilityMap
				.put("mzw", "com.sydelix.mzw.MzwUtility");
		channelUtilityMap
				.put("nine_one", "com.sydelix.nineone.NineOneUtility");
		channelUtilityMap.put("oppo",
				"com.sydelix.nearme.NearMeUtility");
		channelUtilityMap.put("paojiao",
				"com.sydelix.paojiao.PaojiaoUtility");
		channelUtilityMap.put("qihu", "com.sydelix.qihoopay.QihooUtility");
		channelUtilityMap.put("sanqiwan",
				"com.sydelix.sanqiwan.SanqiwanUtility");
		channelUtilityMap.put("sina", "com.sydelix.sina.SinaUtility");
		channelUtilityMap
				.put("sogou", "com.sydelix.sogou.SogouUtility");
		channelUtilityMap.put("tencentmyapp",
				"com.sydelix.tencent.TencentUtility");
		channelUtilityMap.put("uc", "com.sydelix.uc.UcUtility");
		channelUtilityMap.put("wdj", "com.sydelix.wdj.WdjUtility");
		channelUtilityMap.put("xiaomi",
				"com.sydelix.xiaomi.XiaomiUtility");
		channelUtilityMap
				.put("aligame", "com.sydelix.ali.AliUtility");
		channelUtilityMap
				.put("pps", "com.sydelix.pps.PpsUtility");
	}

	/**
	 * execute sets mActivity. gameActivity is set only by onResume for the qihu and sogou
	 * channels, or by outside callers.
	 */
	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	public Activity getCurrentActivity() {
		return mActivity;
	}

	public void setGameActivity(Activity activity) {
		gameActivity = activity;
	}

	public Activity getGameActivity() {
		return this.gameActivity;
	}

	/**
	 * postData must be an intent URI string, since it goes through Intent.parseUri with no flags.
	 * A malformed URI or a target no activity handles is only logged. The result comes back to the
	 * caller under request code 1.
	 */
	public void execute(final Activity activity, String postData,
			String userAgent, String cookieDomain) {
		AllianceMLog.d(TAG, "execute!");
		try {
			setCurrentActivity(activity);
			RalnevanResource.getInstance().initialize(activity);
			// These are assigned before parsing, so they are updated even when the launch fails.
			USER_AGENT = userAgent;
			COOKIE_DOMAIN = cookieDomain;

			Intent intent = Intent.parseUri(postData, 0);
			if (intent != null) {
				AllianceMLog.d(TAG, "intent=" + intent);
				activity.startActivityForResult(intent, ALLIANCE_REQUEST_CODE);
			}
		} catch (URISyntaxException e) {
			AllianceMLog.e(TAG, e.toString());
		} catch (ActivityNotFoundException e) {
			AllianceMLog.e(TAG, e.toString());
		}

	}

	public void executeLogin(Activity activity, String affcode,
			String callbackURL,
			RalnevanAllianceLoginCompleteListener listener) {
		// The affcode is stored before it is checked, and later logout and lifecycle calls branch
		// on it. A null affcode throws here.
		mChannelName = affcode;
		// This set holds the same 24 affcodes as the keys of channelUtilityMap, so allianceLogin
		// always finds a class name for an accepted code.
		if (affcode.equals("qihu") ||
				affcode.equals("nine_one") || 
				affcode.equals("wdj") ||
				affcode.equals("uc") ||
				affcode.equals("downjoy") ||
				affcode.equals("appchina") ||
				affcode.equals("oppo") ||
				affcode.equals("sogou") ||
				affcode.equals("fgwan") ||
				affcode.equals("xiaomi") ||
				affcode.equals("anzhi") || 
				affcode.equals("sina") ||
				affcode.equals("duoku") ||
				affcode.equals("mzw") || 
				affcode.equals("menhu") ||
				affcode.equals("sanqiwan") ||
				affcode.equals("ifox") ||
				affcode.equals("paojiao") ||
				affcode.equals("lenovo") ||
				affcode.equals("huawei") ||
				affcode.equals("tencentmyapp") ||
				affcode.equals("mumayi") ||
				affcode.equals("aligame") ||
				affcode.equals("pps")
				) {
			allianceLogin(activity, affcode, callbackURL, listener);
		} else {
			AllianceMLog.e(
					TAG,
					"Fatal Error: not found "
							+ affcode
							+ " login function! Please check and try again");
		}
	}

	public void executeLogout(Activity activity,
			RalnevanAllianceLogoutCompleteListener listener) {
		// For non_naked the listener gets true at once and no reflection runs. For channels
		// outside these three cases the listener is never called; only an error is logged.
		if (mChannelName.equals("non_naked")) {
			listener.onLogoutComplete(true, null);
			return;
		} else if (mChannelName.equals("wdj") ||
				mChannelName.equals("downjoy")) {
			allianceLogout(activity, mChannelName, listener);
		} else {
			AllianceMLog
					.e(TAG,
							"Logout Error: the affcode was not right! Please check and try again");
		}
	}

	private void allianceLogin(Activity activity, String affcode,
			String callbackURL,
			RalnevanAllianceLoginCompleteListener listener) {
		
			// A lookup that finds nothing leaves className null, and Class.forName then throws;
			// the catch below handles it.
			String className = channelUtilityMap.get(affcode);
			AllianceMLog.d(TAG, "login class name: " + className);
			Class utilityClass;

			try {
				utilityClass = Class.forName(className);
				Method getInstanceMethod = utilityClass
						.getMethod("getInstance");
				// The Class is passed as the receiver. That works only because invoke ignores the
				// receiver for a static method, so getInstance has to be static.
				Object obj = getInstanceMethod.invoke(utilityClass);				
				// The utility needs a public initial(Activity, String,
				// RalnevanAllianceLoginCompleteListener); any other signature makes getMethod
				// throw.
				Method initialMethod = utilityClass
						.getMethod("initial", Activity.class, String.class,
								RalnevanAllianceLoginCompleteListener.class);
				initialMethod.invoke(obj, activity, callbackURL, listener);
				AllianceMLog.i(TAG, affcode + " executeLogin");
			} catch (Exception e) {
				AllianceMLog.e(TAG, affcode + " executeLogin " + e.toString());
				e.printStackTrace();
				// Any failure, including an exception thrown inside initial and wrapped by invoke,
				// is reported as onLoginComplete(false, null). The listener therefore always hears
				// back when the call fails.
				listener.onLoginComplete(false, null);
			}
	

	}

	/**
	 * SDK 支持的方法：注销方法。
	 * 
	 * @param activity
	 * @param listener
	 */
	private void allianceLogout(Activity activity, String affcode,
			RalnevanAllianceLogoutCompleteListener listener) {
		// The utility needs logout(Activity, RalnevanAllianceLogoutCompleteListener). Unlike
		// login, a failure here is only logged and the listener is not notified.
		String className = channelUtilityMap.get(affcode);
		AllianceMLog.d(TAG, "logout class name: " + className);

		try {
			Class utilityClass = Class.forName(className);
			Method getInstanceMethod = utilityClass.getMethod("getInstance");
			Object obj = getInstanceMethod.invoke(utilityClass);
			Method logoutMethod = utilityClass
					.getMethod("logout", Activity.class,
							RalnevanAllianceLogoutCompleteListener.class);
			logoutMethod.invoke(obj, activity, listener);
			AllianceMLog.i(TAG, affcode + " executeLogout");
		} catch (Exception e) {
			AllianceMLog.e(TAG, affcode + " executeLogout " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * SDK非必须支持的方法或自定义生命周期。
	 * 
	 * @param methodName
	 * @param activity
	 * @param bWithActivity
	 *            是否需要 activity 参数
	 * @param affcode
	 */
	private void allianceOnMethod(String methodName, Activity activity,
			boolean bWithActivity, String affcode) {

		// bWithActivity chooses between the methodName(Activity) form and the no-argument form. If
		// the utility lacks the chosen form, getMethod throws NoSuchMethodException, which is
		// logged and otherwise ignored.
		String className = channelUtilityMap.get(affcode);
		AllianceMLog.d(TAG, affcode + " " + methodName + "; with activity: "
				+ bWithActivity + "; class name: " + className);

		Class utilityClass;
		try {
			utilityClass = Class.forName(className);
			Method getInstanceMethod = utilityClass.getMethod("getInstance");
			Object obj = getInstanceMethod.invoke(utilityClass);

			if (bWithActivity) {
				Method method = utilityClass.getMethod(methodName,
						Activity.class);
				method.invoke(obj, activity);
			} else {
				Method method = utilityClass.getMethod(methodName);
				method.invoke(obj);
			}
		} catch (Exception e) {
			AllianceMLog.e(TAG, affcode + " " + methodName + " " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Only nine_one, duoku and anzhi get onCreate, each with the activity. Every other channel,
	 * non_naked included, falls through with no call.
	 */
	public void onCreate(Activity activity) {
		if (mChannelName.equals("nine_one")) {
			allianceOnMethod("onCreate", activity, true, mChannelName);
		} else if (mChannelName.equals("duoku")) {
			allianceOnMethod("onCreate", activity, true, mChannelName);
		} else if (mChannelName.equals("anzhi")) {
			allianceOnMethod("onCreate", activity, true, mChannelName);
		}
	}

	/**
	 * The with-activity flag chosen for each channel must match that utility's signature, for
	 * example no argument for anzhi and with the activity for downjoy. qihu gets no utility call;
	 * the resumed activity is only stored as the game activity. sogou both forwards onResume and
	 * stores the activity.
	 */
	public void onResume(Activity activity) {
		if (!mChannelName.equals("non_naked")) {
			if (mChannelName.equals("downjoy")) {
				allianceOnMethod("onResume", activity, true, mChannelName);
			} else if (mChannelName.equals("oppo")) {
				allianceOnMethod("onResume", activity, true, mChannelName);
			} else if (mChannelName.equals("uc")) {
				allianceOnMethod("onResume", activity, true, mChannelName);
			} else if (mChannelName.equals("nine_one")) {
				allianceOnMethod("onResume", activity, true, mChannelName);
			} else if (mChannelName.equals("anzhi")) {
				allianceOnMethod("onResume", activity, false, mChannelName);
			} else if (mChannelName.equals("menhu")) {
				allianceOnMethod("onResume", activity, true, mChannelName);
			} else if (mChannelName.equals("qihu")) {
				setGameActivity(activity);
			} else if (mChannelName.equals("wdj")) {
				allianceOnMethod("onResume", activity, true, mChannelName);
			} else if(mChannelName.equals("tencentmyapp")) {
			    allianceOnMethod("onResume", activity, false, mChannelName);
			} else if (mChannelName.equals("sogou")) {
			    allianceOnMethod("onResume", activity, true, mChannelName);
			    setGameActivity(activity);
			} else if (mChannelName.equals("aligame")) {
			    allianceOnMethod("onResume", activity, false, mChannelName);
			} else if (mChannelName.equals("huawei")) {
			    allianceOnMethod("onResume", activity, false, mChannelName);
			}
		}

	}

	/**
	 * There is no explicit non_naked check here; that name, like any channel not listed, matches
	 * no branch and nothing is called.
	 */
	public void onPause(Activity activity) {
		if (mChannelName.equals("downjoy")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("oppo")) {
			allianceOnMethod("onPause", activity, true, mChannelName);
		} else if (mChannelName.equals("nine_one")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("anzhi")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("menhu")) {
			allianceOnMethod("onPause", activity, false, mChannelName);
		} else if(mChannelName.equals("tencentmyapp")) {
		    allianceOnMethod("onPause", activity, false, mChannelName);
		} else if(mChannelName.equals("sogou")) {
		    allianceOnMethod("onPause", activity, false, mChannelName);
		} else if(mChannelName.equals("aligame")) {
		    allianceOnMethod("onPause", activity, false, mChannelName);
		} else if(mChannelName.equals("huawei")) {
		    allianceOnMethod("onPause", activity, false, mChannelName);
		} else if (mChannelName.equals("wdj")) {
			allianceOnMethod("onPause", activity, true, mChannelName);
		}

	}

	/**
	 * The public method is spelled onDestory, so callers must use that name. The utility method it
	 * invokes by reflection is onDestroy.
	 */
	public void onDestory(Activity activity) {
		if (mChannelName.equals("downjoy")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("uc")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("duoku")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("nine_one")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("mzw")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("anzhi")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("lenovo")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("paojiao")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("qihu")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if (mChannelName.equals("wdj")) {
			allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if(mChannelName.equals("tencentmyapp")) {
		    allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if(mChannelName.equals("sogou")) {
		    allianceOnMethod("onDestroy", activity, true, mChannelName);
		} else if(mChannelName.equals("aligame")) {
		    allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if(mChannelName.equals("huawei")) {
		    allianceOnMethod("onDestroy", activity, false, mChannelName);
		} else if (mChannelName.equals("sanqiwan")) {
			allianceOnMethod("onDestroy", activity, false, mChannelName);
		}
	}

	/**
	 * The Toast is shown directly on the calling thread. Unlike BaseActivity.showAlertDialog,
	 * nothing is posted to the UI thread.
	 */
	public void showToast(Activity activity, String msg) {
		Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
	}

}
