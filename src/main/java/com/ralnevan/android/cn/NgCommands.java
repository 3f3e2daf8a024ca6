package com.ralnevan.android.cn;

import android.net.Uri;

/**
 * The command urls the platform's web server sends the app to (as a redirect or a link) to hand
 * it a result. A command url is "ngcommand://ralnevan/&lt;command&gt;" followed by its parameters
 * in the query and/or the fragment, e.g.
 * "ngcommand://ralnevan/oauth_callback?oauth_token=..&amp;oauth_token_secret=..".
 */
public class NgCommands {

	public static final String NGCOMMAND_SCHEME = "ngcommand";
	public static final String NGCOMMAND_HOST = "ralnevan";
	public static final String NGCOMMAND_PREFIX = NGCOMMAND_SCHEME + "://" + NGCOMMAND_HOST + "/";

	// login and session (handled by the LoginController / CNWebViewClient handle* methods)
	/** Session state: user_id, please_login [+ other_user], login_complete, credentialsInfo + appInfo + oauth_expires_in, already_login. */
	public static final String NGCOMMAND_SESSION = NGCOMMAND_PREFIX + "session";
	/** OAuth callback of an access token request: oauth_token, oauth_token_secret, oauth_expires_in, app_info, user_id. */
	public static final String NGCOMMAND_OAUTH_CALLBACK = NGCOMMAND_PREFIX + "oauth_callback";
	/** End of a single sign-on: the same parameters as the session command. */
	public static final String NGCOMMAND_SSO_LOGIN = NGCOMMAND_PREFIX + "sso_login";
	/** The user cancelled the login page. */
	public static final String NGCOMMAND_LOGIN_CANCEL = NGCOMMAND_PREFIX + "login_cancel";
	/** Open an outside app or page: url, packages (':'-separated). */
	public static final String NGCOMMAND_OUT = NGCOMMAND_PREFIX + "out";
	/** Ask whether an app can be launched: url, packages, or action; answered with javascript:can_launch(n). */
	public static final String NGCOMMAND_CAN_LAUNCH = NGCOMMAND_PREFIX + "can_launch";
	/** Buy an item in the store: order_id, product_id, type, unit_price (fragment). */
	public static final String NGCOMMAND_IAB_PURCHASE = NGCOMMAND_PREFIX + "iab_purchase";
	/** Users were picked on a page: the picked users in the fragment. */
	public static final String NGCOMMAND_USERS_PICKED = NGCOMMAND_PREFIX + "users_picked";

	private NgCommands() {
	}

	/**
	 * true when url is a command url.
	 */
	public static boolean isNgCommand(String url) {
		return url != null && url.regionMatches(true, 0, NGCOMMAND_PREFIX, 0, NGCOMMAND_PREFIX.length());
	}

	/**
	 * The command of a command url (the full constant, e.g. NGCOMMAND_SESSION), or null when url is
	 * no command url.
	 */
	public static String getCommand(String url) {
		if (!isNgCommand(url)) {
			return null;
		}
		String path = Uri.parse(url).getPath();
		if (path == null) {
			return null;
		}
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (path.length() == 0) {
			return null;
		}
		return NGCOMMAND_PREFIX + path;
	}
}
