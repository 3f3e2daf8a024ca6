package com.sydelix.lcm.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tells the facade when a screen it opened closes: runWhenClosed binds a task to the next
 * activity of the given class that is created, and runs it once that activity is destroyed
 * (the announcement's onDismiss, the end of the real-name page).
 */
public final class ScreenWatcher implements Application.ActivityLifecycleCallbacks {

	private static ScreenWatcher sInstance;

	private static class Pending {
		final Class<? extends Activity> screen;
		final Runnable onClosed;
		Activity bound;

		Pending(Class<? extends Activity> screen, Runnable onClosed) {
			this.screen = screen;
			this.onClosed = onClosed;
		}
	}

	private final List<Pending> mPending = new ArrayList<Pending>();

	private ScreenWatcher() {
	}

	/**
	 * Watches the activities of application (LCMApplication.onCreate; a new application, as each
	 * test's host makes, is watched instead of the last).
	 */
	public static synchronized void register(Application application) {
		sInstance = new ScreenWatcher();
		application.registerActivityLifecycleCallbacks(sInstance);
	}

	/**
	 * Runs onClosed on the main thread when the next activity of class screen is destroyed. Call
	 * it before starting that activity.
	 */
	public static synchronized void runWhenClosed(Class<? extends Activity> screen, Runnable onClosed) {
		if (sInstance == null) {
			throw new IllegalStateException("ScreenWatcher is not registered");
		}
		sInstance.mPending.add(new Pending(screen, onClosed));
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		synchronized (ScreenWatcher.class) {
			for (Pending p : mPending) {
				if (p.bound == null && p.screen.isInstance(activity)) {
					p.bound = activity;
					return;
				}
			}
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		List<Runnable> toRun = new ArrayList<Runnable>();
		synchronized (ScreenWatcher.class) {
			Iterator<Pending> it = mPending.iterator();
			while (it.hasNext()) {
				Pending p = it.next();
				if (p.bound == activity) {
					it.remove();
					toRun.add(p.onClosed);
				}
			}
		}
		for (Runnable r : toRun) {
			r.run();
		}
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
