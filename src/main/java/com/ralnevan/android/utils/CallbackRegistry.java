package com.ralnevan.android.utils;

import android.util.SparseArray;

/**
 * Keeps the listeners of pending social API requests. push stores a listener and returns the id
 * the request carries as "request_id"; when the answer arrives JNIProxy finds the listener again
 * with get and removes it with pop.
 */
public final class CallbackRegistry {

	private static CallbackRegistry sInstance;

	private final SparseArray<Object> mCallbacks = new SparseArray<Object>();
	private int mNextId = 0;

	private CallbackRegistry() {
	}

	public static synchronized CallbackRegistry getInstance() {
		if (sInstance == null) {
			sInstance = new CallbackRegistry();
		}
		return sInstance;
	}

	/**
	 * Stores a listener (null is allowed: the answer then goes nowhere).
	 *
	 * @return the id to send as request_id
	 */
	public synchronized int push(Object callback) {
		int id = mNextId++;
		mCallbacks.put(id, callback);
		return id;
	}

	/**
	 * @return the listener stored under id, left in place; null when there is none
	 */
	public synchronized Object get(int id) {
		return mCallbacks.get(id);
	}

	/**
	 * @return the listener stored under id, removed; null when there is none
	 */
	public synchronized Object pop(int id) {
		Object callback = mCallbacks.get(id);
		mCallbacks.remove(id);
		return callback;
	}
}
