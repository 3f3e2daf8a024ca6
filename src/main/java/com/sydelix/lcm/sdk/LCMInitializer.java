package com.sydelix.lcm.sdk;

import com.ralnevan.android.LoginController;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

/**
 * The result of LCMSDK.init handed to the game's onInitComplete. Without error the game hides the
 * splash and continues: update check, announcement, channel login, SSO or check-status, login
 * screen.
 */
public class LCMInitializer {

	private static final String TAG = "LCMInitializer";

	private final LCMError mLcmError;

	public LCMInitializer(LCMError error) {
		mLcmError = error;
	}

	/** null when the SDK is set up. */
	public LCMError getLcmError() {
		return mLcmError;
	}

	/** Hides the platform's splash screen. */
	public void hideSplash() {
		try {
			LoginController.getInstance().hideSplashScreen();
		} catch (SDKException e) {
			MLog.e(TAG, "hideSplash: " + e);
		}
	}

	/** Runs the platform's start flow, which ends in a login. */
	public void continueProcessing() {
		if (mLcmError != null || LCMSDK.getLCMActivity() == null) {
			MLog.e(TAG, "continueProcessing without a set-up SDK");
			return;
		}
		LCMSDK.startLoginFlow(true);
	}
}
