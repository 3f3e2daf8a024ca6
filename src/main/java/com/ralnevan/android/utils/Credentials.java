package com.ralnevan.android.utils;

/**
 * The OAuth credentials of the signed-in game: the consumer key/secret from the app info and the
 * user's access token/secret. Empty strings stand for "not set".
 */
public class Credentials {

	private String mConsumerKey = "";
	private String mConsumerSecret = "";
	private String mToken = "";
	private String mTokenSecret = "";

	public String getConsumerKey() {
		return mConsumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		mConsumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return mConsumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		mConsumerSecret = consumerSecret;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		mTokenSecret = tokenSecret;
	}
}
