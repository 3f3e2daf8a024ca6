/*
 * Keeps a token, user id and username and converts them to and from a single
 * "token;userId;username" string. toString writes null fields as empty text, so a round trip
 * through initialSso turns them into "" rather than null.
 */
package com.ralnevan.android.cn.nativelogin.model;

public class Sso {
	private String token = null;
	private String userId = null;
	private String username = null;
	public static final String BAD_TOKEN = "deleted";

	public Sso() {
	}

	public Sso(String token, String userId, String username) {
		this.token = token;
		this.userId = userId;
		this.username = username;
	}

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	/**
	 * Splitting with limit -1 keeps trailing empty fields, so "abc;;" yields three parts. Any
	 * other count, such as from a username containing ';', leaves all fields unchanged.
	 */
	public void initialSso(String str) {
		if (str != null) {
			String[] array = str.split(";", -1);
			if (array.length == 3) {
				this.token = array[0];
				this.userId = array[1];
				this.username = array[2];
			}
		}
	}

	@Override
	public String toString() {
		StringBuffer sso = new StringBuffer();
		if (token == null) {
			sso.append("");
		} else {
			sso.append(token);
		}
		sso.append(";");
		if (userId == null) {
			sso.append("");
		} else {
			sso.append(userId);
		}
		sso.append(";");
		if (username == null) {
			sso.append("");
		} else {
			sso.append(username);
		}
		return sso.toString();
	}
}
