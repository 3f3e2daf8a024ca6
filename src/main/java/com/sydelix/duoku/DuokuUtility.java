/*
 * A single shared instance takes the game's activity, a redirect URL and a login listener. It
 * loads the Duoku app id, key and secret from the alliance XML resource, then launches
 * DuokuLoginActivity. The login activity reads the config, listener and stored activity back
 * through getInstance, so initial has to complete before it runs. The instance also holds a
 * separately set game activity and passes destroy through to DkPlatform.
 */
package com.sydelix.duoku;

import android.app.Activity;
import android.content.Intent;
import android.content.res.XmlResourceParser;

import com.sydelix.alliance.IRalnevanAllianceInitial;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.alliance.RalnevanAllianceLoginCompleteListener;
import com.sydelix.alliance.utils.AllianceMLog;
import com.sydelix.alliance.utils.RalnevanResource;
import com.duoku.platform.DkPlatform;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DuokuUtility implements IRalnevanAllianceInitial {

	private static final String TAG = "DuokuUtility";

	/**
	 * Created lazily by the first getInstance call; the private constructor keeps every caller on
	 * this one instance.
	 */
	private static DuokuUtility duokuUtility = null;
	
	private String mAppID = null;
	private String mAppKey = null;
	private String mSecretKey = null;
	
	private RalnevanAllianceLoginCompleteListener mListener = null;

	private String mRedirectUrl = null;

	/**
	 * Set only by initial; the login activity reads its orientation and finishes it when login is
	 * cancelled.
	 */
	private Activity act = null;
	private Activity gameActivity  = null;

	private DuokuUtility() {
	}

	public static DuokuUtility getInstance() {
		if (duokuUtility == null) {
			duokuUtility = new DuokuUtility();
		}
		return duokuUtility;
	}
	
	public String getAppID() {
		return mAppID;
	}
	public String getAppKey() {
		return mAppKey;
	}
	public String getSecretKey() {
		return mSecretKey;
	}
	public String getRedirectUrl() {
		return mRedirectUrl;
	}
	public Activity getActivity() {
		return act;
	}
	public void setGameActivity(Activity gameActivity) {
		this.gameActivity = gameActivity;
	}
	public Activity getGameActivity() {
		return gameActivity;
	}

	public RalnevanAllianceLoginCompleteListener getListener() {
		return mListener;
	}

	@Override
	public void initial(final Activity activity,
			final String redirectUrl,
			RalnevanAllianceLoginCompleteListener listener) {
		// A null activity or listener only logs and returns, so the caller never gets a login
		// callback.
		if (activity == null) {
			AllianceMLog.e(TAG, "activity is null!");
			return;
		}
		if (listener == null) {
			AllianceMLog.e(TAG, "listener is null!");
			return;
		}
		mListener = listener;
		mRedirectUrl = redirectUrl;
		this.act = activity;
		// The same activity is registered as both the current and the game activity, which the
		// relogin dialog later finishes.
		RalnevanAlliance.getInstance().setCurrentActivity(activity);
		RalnevanAlliance.getInstance().setGameActivity(activity);
		RalnevanResource.getInstance().initialize(activity);
		XmlResourceParser xrp = RalnevanResource.getInstance()
				.getAllianceParser();
		try {
			// Walks parser events up to the first start tag named duoku, reads its three
			// attributes, then stops. getAttributeValue returns null for a missing attribute. With
			// no such tag the ids stay null, yet the login activity still starts and skips SDK
			// init.
			while (xrp.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xrp.getEventType() == XmlPullParser.START_TAG) {
					if (xrp.getName().equals("duoku")) {
						mAppID = xrp.getAttributeValue(null, "appid");
						mAppKey = xrp.getAttributeValue(null, "appkey");
						mSecretKey = xrp.getAttributeValue(null, "secretKey");
						break;
					}
				}
				xrp.next();
			}
		} catch (XmlPullParserException e) {
			AllianceMLog.i(TAG, e.getMessage());
			// A parse or read error reports a failed login with a null result and does not start
			// the login activity.
			listener.onLoginComplete(false, null);
			return;
		} catch (IOException e) {
			AllianceMLog.i(TAG, e.getMessage());
			listener.onLoginComplete(false, null);
			return;
		}
		AllianceMLog.i(TAG, "@appid:" + mAppID);
		AllianceMLog.i(TAG, "@appkey:" + mAppKey);
		Intent intent = new Intent(act, DuokuLoginActivity.class);
		act.startActivity(intent);
	}

	public void onDestroy(Activity act) {
		AllianceMLog.d(TAG, "duoku destroy!");
		if(act != null){
			// A null activity skips platform teardown; only the log line runs.
			DkPlatform.destroy(act);
		}
	}
	
	/**
	 * Stores the game activity on this holder only; the login activity reads the game activity
	 * from RalnevanAlliance instead.
	 */
	public void onCreate(Activity act){
		this.setGameActivity(act);
	}

}
