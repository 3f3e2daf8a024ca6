package com.melteza.android.unity3d.util;

import java.io.ByteArrayOutputStream;

/**
 * Base64 decoder for the token parts the game activity logs. Reads the standard alphabet
 * ('+', '/') and the URL-safe one ('-', '_'), so both kinds of token part decode; the '='
 * padding is optional and line breaks or spaces are skipped.
 */
public class Base64 {

	private static final byte[] DECODABET = new byte[128];

	static {
		for (int i = 0; i < DECODABET.length; i++) {
			DECODABET[i] = -1;
		}
		String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
		for (int i = 0; i < alphabet.length(); i++) {
			DECODABET[alphabet.charAt(i)] = (byte) i;
		}
		// URL-safe alphabet
		DECODABET['-'] = 62;
		DECODABET['_'] = 63;
	}

	private Base64() {
	}

	/**
	 * Decodes Base64 text.
	 *
	 * @param source the encoded bytes
	 * @return the decoded bytes
	 * @throws Base64DecoderException on a character outside both alphabets, data after the
	 *             padding, or a length that no Base64 text can have
	 */
	public static byte[] decode(byte[] source) throws Base64DecoderException {
		if (source == null) {
			throw new Base64DecoderException("source is null");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(source.length * 3 / 4 + 3);
		int buffer = 0;
		int count = 0;
		boolean padding = false;
		for (int i = 0; i < source.length; i++) {
			int c = source[i] & 0xff;
			if (c == ' ' || c == '\n' || c == '\r' || c == '\t') {
				continue;
			}
			if (c == '=') {
				padding = true;
				continue;
			}
			if (padding) {
				throw new Base64DecoderException("data after padding at index " + i);
			}
			if (c >= 128 || DECODABET[c] < 0) {
				throw new Base64DecoderException("bad Base64 input character at index " + i
						+ ": " + c + " (decimal)");
			}
			buffer = (buffer << 6) | DECODABET[c];
			count++;
			if (count == 4) {
				out.write((buffer >> 16) & 0xff);
				out.write((buffer >> 8) & 0xff);
				out.write(buffer & 0xff);
				buffer = 0;
				count = 0;
			}
		}
		if (count == 1) {
			throw new Base64DecoderException("single trailing character");
		} else if (count == 2) {
			out.write((buffer >> 4) & 0xff);
		} else if (count == 3) {
			out.write((buffer >> 10) & 0xff);
			out.write((buffer >> 2) & 0xff);
		}
		return out.toByteArray();
	}
}
