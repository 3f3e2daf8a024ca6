package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.Credentials;

/**
 * The platform's login: the user's OAuth credentials, the session commands of the web server,
 * the splash screen and logout. A region's controller (CNLoginController) implements it and is
 * made the one instance with setInstance.
 */
public abstract class LoginController {

	private static LoginController sInstance;

	/**
	 * The controller set with setInstance.
	 * 
	 * @throws SDKException when none was set yet
	 */
	public static synchronized LoginController getInstance() throws SDKException {
		if (sInstance == null) {
			throw new SDKException("LoginController is not set up");
		}
		return sInstance;
	}

	public static synchronized void setInstance(LoginController controller) {
		sInstance = controller;
	}

	/**
	 * The user's current OAuth access token, "" when there is none.
	 */
	public String getAuthToken() {
		Credentials credentials = getCredentials();
		if (credentials == null || credentials.getToken() == null) {
			return "";
		}
		return credentials.getToken();
	}

	/** The consumer key/secret of the game (from the app info of a login). */
	public abstract void setConsumerInfo(String consumerKey, String consumerSecret);

	/** Keeps the user's access token and refreshes it before expireIn seconds have passed. */
	public abstract void setAuthToken(String token, String tokenSecret, int expireIn);

	public abstract Credentials getCredentials();

	public abstract void checkLoginStatus() throws SDKException;

	/** Sets the platform's cookies for the web server (device, game, version...). */
	public abstract void setSDKCookies();

	public abstract void showLoginDialog() throws SDKException;

	public abstract void onLoginComplete(String appUserId);

	/** Session command (NgCommands.NGCOMMAND_SESSION). */
	public abstract void handleSessionResponse(String url) throws SDKException;

	/** OAuth callback command with a new access token (NgCommands.NGCOMMAND_OAUTH_CALLBACK). */
	public abstract void handleTokenUpdateResponse(String url) throws SDKException;

	/** Single sign-on command (NgCommands.NGCOMMAND_SSO_LOGIN). */
	public abstract void handleSsoLoginResponse(String url) throws SDKException;

	/** Login cancelled command (NgCommands.NGCOMMAND_LOGIN_CANCEL). */
	public abstract void handleLoginCancelResponse(String url) throws SDKException;

	/** Can-launch command (NgCommands.NGCOMMAND_CAN_LAUNCH). */
	public abstract void handleLaunchingResponse(String url) throws SDKException;

	/** Outgoing link command (NgCommands.NGCOMMAND_OUT). */
	public abstract void handleOutgoingResponse(String url) throws SDKException;

	public abstract void onResume();

	public abstract void onPause();

	public abstract void showSplashScreen();

	public abstract void showSplashScreen(int layoutId);

	public abstract void hideSplashScreen();

	public abstract void logout();
}
