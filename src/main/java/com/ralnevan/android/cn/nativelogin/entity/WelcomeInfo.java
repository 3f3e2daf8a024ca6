package com.ralnevan.android.cn.nativelogin.entity;

/**
 * The "welcome_info" object of a login answer: the welcome dialog shown after a one-click login.
 * Each field is null when the server leaves it out.
 */
public class WelcomeInfo {

	private String title;
	private String content;
	private String button_text;

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getButton_text() {
		return button_text;
	}
}
