package com.sydelix.lcm.sdk.update;

import com.ralnevan.android.cn.autoupdate.SDKHelper;

/**
 * An app update the game may show. The login flow runs the update itself (SDKHelper), so the SDK
 * raises no onUpdate; an updater wraps such a helper for a game that shows it.
 */
public class LCMUpdater {

	private final SDKHelper mHelper;
	private final boolean mCanCancel;

	public LCMUpdater(SDKHelper helper, boolean canCancel) {
		mHelper = helper;
		mCanCancel = canCancel;
	}

	/** Shows the update dialog (download or cancel when allowed). */
	public void showDefaultUI() {
		if (mHelper != null) {
			mHelper.doUpdate(mCanCancel);
		}
	}

	@Override
	public String toString() {
		return "LCMUpdater{canCancel=" + mCanCancel + "}";
	}
}
