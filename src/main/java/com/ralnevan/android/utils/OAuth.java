package com.ralnevan.android.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0 request signing with HMAC-SHA1 (RFC 5849): adds the oauth_* protocol parameters to a
 * request and signs it with the consumer secret and the token secret of the credentials.
 */
public class OAuth {

	private static final String TAG = "OAuth";
	private static final String SIGNATURE_METHOD = "HMAC-SHA1";
	private static final String VERSION = "1.0";
	private static final SecureRandom sRandom = new SecureRandom();

	private Credentials mCredentials = new Credentials();
	/** The parameters of the last completed request, with oauth_signature. */
	private TreeMap<String, String> mParams = new TreeMap<String, String>();

	public void setCredentials(Credentials credentials) {
		mCredentials = credentials != null ? credentials : new Credentials();
	}

	/**
	 * Adds the oauth_* parameters and the signature to params for a method+url request; params holds
	 * the request's own (unencoded) query parameters. Read the result with getQueryStrings().
	 */
	public void completeRequest(String method, String url, TreeMap<String, String> params) {
		TreeMap<String, String> all = new TreeMap<String, String>();
		if (params != null) {
			all.putAll(params);
		}
		all.putAll(protocolParams());
		String signature = sign(method, url, all);
		all.put("oauth_signature", signature);
		mParams = all;
	}

	/**
	 * The parameters of the last completeRequest as a percent-encoded query string (without "?").
	 */
	public String getQueryStrings() {
		return toQuery(mParams, false);
	}

	/**
	 * Signs a method+url request that carries only the oauth_* parameters (besides any query already
	 * in url) and returns them, signature included, as "&amp;oauth_...=...&amp;..." to append to a query.
	 */
	public String getOauthParames(String method, String url) {
		TreeMap<String, String> oauthParams = protocolParams();
		String signature = sign(method, url, oauthParams);
		oauthParams.put("oauth_signature", signature);
		mParams = oauthParams;
		return toQuery(oauthParams, true);
	}

	private TreeMap<String, String> protocolParams() {
		TreeMap<String, String> p = new TreeMap<String, String>();
		p.put("oauth_consumer_key", nonNull(mCredentials.getConsumerKey()));
		p.put("oauth_nonce", nonce());
		p.put("oauth_signature_method", SIGNATURE_METHOD);
		p.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
		p.put("oauth_version", VERSION);
		String token = mCredentials.getToken();
		if (token != null && token.length() > 0) {
			p.put("oauth_token", token);
		}
		return p;
	}

	/**
	 * The HMAC-SHA1 signature (Base64) of the RFC 5849 signature base string.
	 */
	private String sign(String method, String url, Map<String, String> params) {
		String baseString = baseString(method, url, params);
		String key = percentEncode(nonNull(mCredentials.getConsumerSecret())) + "&"
				+ percentEncode(nonNull(mCredentials.getTokenSecret()));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			byte[] digest = mac.doFinal(baseString.getBytes("UTF-8"));
			return android.util.Base64.encodeToString(digest, android.util.Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * method &amp; encoded base URI &amp; encoded normalized parameters (RFC 5849 3.4.1); a query in
	 * url takes part in the parameters.
	 */
	static String baseString(String method, String url, Map<String, String> params) {
		List<String[]> pairs = new ArrayList<String[]>();
		for (Map.Entry<String, String> e : params.entrySet()) {
			pairs.add(new String[] { percentEncode(e.getKey()), percentEncode(nonNull(e.getValue())) });
		}
		String baseUri = url;
		int q = url.indexOf('?');
		if (q >= 0) {
			baseUri = url.substring(0, q);
			String query = url.substring(q + 1);
			int hash = query.indexOf('#');
			if (hash >= 0) {
				query = query.substring(0, hash);
			}
			for (String part : query.split("&")) {
				if (part.length() == 0) {
					continue;
				}
				int eq = part.indexOf('=');
				String k = eq >= 0 ? part.substring(0, eq) : part;
				String v = eq >= 0 ? part.substring(eq + 1) : "";
				pairs.add(new String[] { percentEncode(decode(k)), percentEncode(decode(v)) });
			}
		}
		Collections.sort(pairs, new java.util.Comparator<String[]>() {
			@Override
			public int compare(String[] a, String[] b) {
				int c = a[0].compareTo(b[0]);
				return c != 0 ? c : a[1].compareTo(b[1]);
			}
		});
		StringBuilder normalized = new StringBuilder();
		for (String[] pair : pairs) {
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(pair[0]).append('=').append(pair[1]);
		}
		return method.toUpperCase(Locale.US) + "&" + percentEncode(normalizeUrl(baseUri)) + "&"
				+ percentEncode(normalized.toString());
	}

	/**
	 * scheme://host[:port]/path with scheme and host in lower case and the default port left out.
	 */
	private static String normalizeUrl(String url) {
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (scheme == null || host == null) {
			return url;
		}
		scheme = scheme.toLowerCase(Locale.US);
		StringBuilder sb = new StringBuilder();
		sb.append(scheme).append("://").append(host.toLowerCase(Locale.US));
		int port = uri.getPort();
		if (port != -1 && !(("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443))) {
			sb.append(':').append(port);
		}
		String path = uri.getEncodedPath();
		sb.append(path == null || path.length() == 0 ? "/" : path);
		return sb.toString();
	}

	private static String toQuery(Map<String, String> params, boolean leadingAmpersand) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0 || leadingAmpersand) {
				sb.append('&');
			}
			sb.append(percentEncode(e.getKey())).append('=').append(percentEncode(nonNull(e.getValue())));
		}
		return sb.toString();
	}

	/**
	 * RFC 3986 percent-encoding of the UTF-8 bytes: only ALPHA, DIGIT, '-', '.', '_' and '~' stay.
	 */
	static String percentEncode(String s) {
		if (s == null) {
			return "";
		}
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			int c = b & 0xff;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
					|| c == '-' || c == '.' || c == '_' || c == '~') {
				sb.append((char) c);
			} else {
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
						.append(Character.toUpperCase(Character.forDigit(c & 0x0f, 16)));
			}
		}
		return sb.toString();
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			MLog.w(TAG, "cannot decode " + s);
			return s;
		}
	}

	private static String nonce() {
		byte[] b = new byte[16];
		sRandom.nextBytes(b);
		return Encrypt.toHex(b);
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
