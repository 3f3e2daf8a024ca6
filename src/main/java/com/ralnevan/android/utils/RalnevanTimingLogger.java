package com.ralnevan.android.utils;

import android.os.SystemClock;

/**
 * Measures how long a flow takes: created at its start, each addSplit logs (through MLog, debug)
 * the time since the previous split and since the start.
 */
public class RalnevanTimingLogger {

	private final String mTag;
	private final String mLabel;
	private final long mStart;
	private long mLast;

	public RalnevanTimingLogger(String tag, String label) {
		mTag = tag;
		mLabel = label;
		mStart = SystemClock.elapsedRealtime();
		mLast = mStart;
		MLog.d(mTag, mLabel + ": begin");
	}

	public synchronized void addSplit(String splitLabel) {
		long now = SystemClock.elapsedRealtime();
		MLog.d(mTag, mLabel + ": " + (now - mLast) + " ms, " + splitLabel + " (total " + (now - mStart) + " ms)");
		mLast = now;
	}
}
