package com.melteza.android.unity3d.util;

/**
 * Thrown by {@link Base64#decode(byte[])} when the input is not Base64 text.
 */
public class Base64DecoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public Base64DecoderException() {
		super();
	}

	public Base64DecoderException(String message) {
		super(message);
	}
}
