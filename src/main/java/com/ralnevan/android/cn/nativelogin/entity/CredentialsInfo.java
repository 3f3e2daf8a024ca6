package com.ralnevan.android.cn.nativelogin.entity;

/**
 * The "credentialsInfo" object of a login answer. Gson fills credentials from the JSON; the
 * callers keep the raw JSON text of the object in credentialsJson, because the login controller
 * receives that text as the server sent it.
 */
public class CredentialsInfo {

	private Credentials credentials;

	/** Not part of the JSON: set by the callers from the raw answer. */
	private transient String credentialsJson;

	public Credentials getCredentials() {
		return credentials;
	}

	public String getCredentialsJson() {
		return credentialsJson;
	}

	public void setCredentialsJson(String credentialsJson) {
		this.credentialsJson = credentialsJson;
	}

	/**
	 * The "credentials" object inside credentialsInfo; expiresIn is the token lifetime in
	 * seconds, 0 when absent.
	 */
	public static class Credentials {

		private int expiresIn;

		public int getExpiresIn() {
			return expiresIn;
		}
	}
}
