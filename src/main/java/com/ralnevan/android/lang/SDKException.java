package com.ralnevan.android.lang;

/**
 * Thrown by the platform layer when a part it needs is not set up (server settings, login
 * controller, ...) or cannot be read.
 */
public class SDKException extends Exception {

	private static final long serialVersionUID = 1L;

	public SDKException(String message) {
		super(message);
	}

	public SDKException(String message, Throwable cause) {
		super(message, cause);
	}
}
