package com.ralnevan.android.cn.nativelogin.activity;

import android.app.Activity;

import com.ralnevan.android.utils.MLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the login-flow screens that are still open (login screen, web account screens), so the
 * flow can finish them all at once when it moves on. Each activity is kept once, in the order it
 * was added.
 */
public class ActivityWarehouse {

	private static final String TAG = "ActivityWarehouse";

	private static final List<Activity> activities = new ArrayList<Activity>();

	private ActivityWarehouse() {
	}

	/**
	 * Adds the activity unless it is already kept; null is ignored.
	 */
	public static synchronized void addActivity(Activity activity) {
		if (activity == null || activities.contains(activity)) {
			return;
		}
		activities.add(activity);
		MLog.d(TAG, "add activity: " + activity.getClass().getName() + ", kept: " + activities.size());
	}

	/**
	 * Finishes every kept activity that is not finishing yet and forgets them all.
	 */
	public static synchronized void closeAllActivities() {
		MLog.d(TAG, "close all activities: " + activities.size());
		for (Activity activity : activities) {
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}

	/**
	 * Forgets every kept activity without finishing any of them.
	 */
	public static synchronized void removeAllActivities() {
		MLog.d(TAG, "remove all activities: " + activities.size());
		activities.clear();
	}
}
