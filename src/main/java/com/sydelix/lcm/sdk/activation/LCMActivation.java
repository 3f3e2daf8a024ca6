package com.sydelix.lcm.sdk.activation;

import android.app.Activity;

import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.sydelix.lcm.sdk.LCMSDK;

/**
 * An activation page the game may show. The platform has no activation step, so the SDK raises
 * no onActivation; an activation holds the page's path on the web server.
 */
public class LCMActivation {

	private final String mViewUrl;

	public LCMActivation(String viewUrl) {
		mViewUrl = viewUrl;
	}

	/** Opens the activation page (back closes it). */
	public void showDefaultUI() {
		Activity activity = LCMSDK.getLCMActivity();
		if (activity != null && mViewUrl != null && mViewUrl.length() > 0) {
			WeakAccountActivity.actionWeakAccount(activity.getApplicationContext(), mViewUrl, true);
		}
	}

	@Override
	public String toString() {
		return "LCMActivation{viewUrl=" + mViewUrl + "}";
	}
}
