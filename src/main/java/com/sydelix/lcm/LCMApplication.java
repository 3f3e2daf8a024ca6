package com.sydelix.lcm;

import android.app.Application;

import com.sydelix.lcm.sdk.ScreenWatcher;

/**
 * The application class of the game. It watches the activities from the start, so the SDK learns
 * when a screen it opened (announcement, real-name page) closes.
 */
public class LCMApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ScreenWatcher.register(this);
	}
}
