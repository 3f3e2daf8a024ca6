package com.sydelix.lcm.sdk.announcement;

import android.app.Activity;

import com.ralnevan.android.cn.nativelogin.weakaccount.WeakAccountActivity;
import com.sydelix.lcm.sdk.LCMError;
import com.sydelix.lcm.sdk.LCMSDK;
import com.sydelix.lcm.sdk.ScreenWatcher;

/**
 * A pop-up announcement of the announcement API (sdk_chk_type "pop_up_announce"): the page at
 * viewUrl on the web server.
 */
public class LCMAnnouncement {

	public interface AnnouncementCallback {
		/** The announcement screen has closed. */
		void onDismiss();
	}

	private final String mViewUrl;
	private final boolean mBeforeLogin;
	private final LCMError mError;

	public LCMAnnouncement(String viewUrl, boolean beforeLogin, LCMError error) {
		mViewUrl = viewUrl;
		mBeforeLogin = beforeLogin;
		mError = error;
	}

	/** true for an announcement shown before the login, false for one after it. */
	public boolean isBeforeLoginAnnouncement() {
		return mBeforeLogin;
	}

	public LCMError getLCMError() {
		return mError;
	}

	/**
	 * Opens the announcement page in WeakAccountActivity (back closes it) and calls
	 * callback.onDismiss when that screen closes.
	 */
	public void showDefaultUI(final AnnouncementCallback callback) {
		Activity activity = LCMSDK.getLCMActivity();
		if (activity == null || mViewUrl == null || mViewUrl.length() == 0) {
			if (callback != null) {
				callback.onDismiss();
			}
			return;
		}
		ScreenWatcher.runWhenClosed(WeakAccountActivity.class, new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onDismiss();
				}
			}
		});
		WeakAccountActivity.actionWeakAccount(activity.getApplicationContext(), mViewUrl, true);
	}

	@Override
	public String toString() {
		return "LCMAnnouncement{viewUrl=" + mViewUrl + ", beforeLogin=" + mBeforeLogin + ", error="
				+ mError + "}";
	}
}
