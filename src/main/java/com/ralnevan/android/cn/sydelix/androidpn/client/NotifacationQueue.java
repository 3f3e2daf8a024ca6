package com.ralnevan.android.cn.sydelix.androidpn.client;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.MLog;

import java.util.LinkedList;

/**
 * Queue of in-app notices (e.g. the welcome message after a login). offer adds a message;
 * scheduleView shows the queued messages one at a time, each as a long toast, the next one when
 * the previous has had its time on screen.
 */
public class NotifacationQueue {

	private static final String TAG = "NotifacationQueue";

	/** How long one notice stays before the next is shown: a long toast. */
	private static final long NOTICE_DURATION = 3500;

	private static NotifacationQueue instance;

	private final LinkedList<RemoteNotificationPayload> queue = new LinkedList<RemoteNotificationPayload>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private long nextFreeAt = 0;

	private final Runnable showNext = new Runnable() {
		@Override
		public void run() {
			showNextNotice();
		}
	};

	private NotifacationQueue() {
	}

	public static synchronized NotifacationQueue getInstance() {
		if (instance == null) {
			instance = new NotifacationQueue();
		}
		return instance;
	}

	/**
	 * Queues a message; a payload without text is ignored.
	 */
	public synchronized void offer(RemoteNotificationPayload payload) {
		if (payload == null || payload.getMessage() == null || "".equals(payload.getMessage().trim())) {
			return;
		}
		queue.offer(payload);
	}

	/**
	 * Shows the next queued message as soon as no other notice is on screen.
	 */
	public synchronized void scheduleView() {
		handler.removeCallbacks(showNext);
		long wait = nextFreeAt - SystemClock.uptimeMillis();
		// A wait longer than one notice means the clock was reset: show at once.
		if (wait < 0 || wait > NOTICE_DURATION) {
			wait = 0;
		}
		handler.postDelayed(showNext, wait);
	}

	private synchronized void showNextNotice() {
		RemoteNotificationPayload payload = queue.poll();
		if (payload == null) {
			return;
		}
		Context context = currentContext();
		if (context == null) {
			MLog.e(TAG, "no screen to show the notice: " + payload.getMessage());
		} else {
			MLog.d(TAG, "show notice: " + payload.getMessage());
			Toast.makeText(context, payload.getMessage(), Toast.LENGTH_LONG).show();
		}
		nextFreeAt = SystemClock.uptimeMillis() + NOTICE_DURATION;
		if (!queue.isEmpty()) {
			handler.postDelayed(showNext, NOTICE_DURATION);
		}
	}

	private static Context currentContext() {
		Activity activity = Ralnevan.getCurrentActivity();
		if (activity == null) {
			activity = GlobalVAR.gameActivity;
		}
		return activity == null ? null : activity.getApplicationContext();
	}
}
