package com.ralnevan.android;

import android.app.Activity;

/**
 * Keeps the activity the platform currently works on (the one its dialogs and screens start
 * from). Ralnevan.getCurrentActivity/setCurrentActivity read and write the same store.
 */
public class ActivityStorage {

	private static final ActivityStorage sInstance = new ActivityStorage();

	private volatile Activity mCurrent;

	private ActivityStorage() {
	}

	public static ActivityStorage getInstance() {
		return sInstance;
	}

	/**
	 * The activity last set, or null before any was set.
	 */
	public Activity getCurrent() {
		return mCurrent;
	}

	public void setCurrent(Activity activity) {
		mCurrent = activity;
	}
}
