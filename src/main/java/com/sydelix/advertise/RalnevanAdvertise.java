/*
 * Provides a lazily created singleton whose advertising entry points do nothing. execute only logs
 * a warning, and the referrer, clear, resume and per-network helpers have empty bodies, so calling
 * any of them has no other effect.
 */
package com.sydelix.advertise;

import android.content.Context;
import android.content.Intent;

import com.sydelix.advertise.utils.MLog;

import org.json.JSONObject;

public class RalnevanAdvertise {

	private static RalnevanAdvertise mAdvertiseBase = null;

	private RalnevanAdvertise() {
	}

	public static RalnevanAdvertise getInstance() {
		if (mAdvertiseBase == null) {
			mAdvertiseBase = new RalnevanAdvertise();
		}

		return mAdvertiseBase;
	}

	public void execute(Context ctx, String postData) {
		MLog.w("RalnevanAdvertise", "This is empty advertise lib!!");
	}

	public void onReceiveIntallReferrer(Context context, Intent intent) {
		String action = intent.getAction();
		// A matching install-referrer action leads to no work. The intent and its action must be
		// non-null, or this line throws.
		if (action.equals("com.android.vending.INSTALL_REFERRER")) {

		}
	}

	public void doClear() {

	}

	public void doResume(Context ctx) {

	}

	private void doTapjoy(Context ctx, JSONObject tapjoyObject) {

	}

	private void doMillennial(Context ctx, String millennialID) {

	}

	private void doFacebook(Context ctx, String facebookID) {

	}

	private void doMetaps(Context ctx, JSONObject metapsObject) {

	}

}
