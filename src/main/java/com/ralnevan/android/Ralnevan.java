package com.ralnevan.android;

import android.app.Activity;

import com.sydelix.alliance.utils.RalnevanResource;

/**
 * Platform-wide values: the server region and mode types, the current activity, the SDK version
 * and whether the game's root activity is paused.
 */
public class Ralnevan {

	/**
	 * The region of the platform's servers.
	 */
	public enum Region {
		CN, TW;

		/**
		 * The region named by text ("CN", "cn", " TW "...), or null for null or an unknown name.
		 */
		public static Region fromString(String text) {
			if (text == null) {
				return null;
			}
			String name = text.trim();
			for (Region region : values()) {
				if (region.name().equalsIgnoreCase(name)) {
					return region;
				}
			}
			return null;
		}
	}

	/**
	 * Which of the platform's servers the game talks to.
	 */
	public enum ServerMode {
		SANDBOX, PRODUCTION
	}

	private static volatile boolean sRootActivityPaused = false;

	private Ralnevan() {
	}

	/**
	 * The current activity, kept by ActivityStorage.
	 */
	public static Activity getCurrentActivity() {
		return ActivityStorage.getInstance().getCurrent();
	}

	public static void setCurrentActivity(Activity activity) {
		ActivityStorage.getInstance().setCurrent(activity);
	}

	/**
	 * The SDK version of the app's market settings (sdk_version), null before the resource reader
	 * is initialized.
	 */
	public static String getSdkVersion() {
		return RalnevanResource.getInstance().getSdkVersion();
	}

	/**
	 * true while the game's root activity is paused (between LCMSDK.pause and LCMSDK.resume).
	 */
	public static boolean isRootActivityPaused() {
		return sRootActivityPaused;
	}

	public static void setRootActivityPaused(boolean paused) {
		sRootActivityPaused = paused;
	}
}
