package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Where the platform's servers are and which of them the game uses. A region's settings reader
 * (CNServerConfig) sets the one instance up; until then getInstance throws.
 */
public abstract class ServerConfig {

	private static ServerConfig sInstance;

	private final String mAppId;
	private final String mWebUrl;
	private final String mSslWebUrl;
	private final String mWebHost;
	private final Ralnevan.Region mRegion;
	private final Ralnevan.ServerMode mServerMode;

	protected ServerConfig(String appId, String webUrl, String sslWebUrl, String webHost,
			Ralnevan.Region region, Ralnevan.ServerMode serverMode) {
		mAppId = appId;
		mWebUrl = webUrl;
		mSslWebUrl = sslWebUrl;
		mWebHost = webHost;
		mRegion = region;
		mServerMode = serverMode;
	}

	/**
	 * The settings set up last.
	 * 
	 * @throws SDKException when no settings were set up yet
	 */
	public static synchronized ServerConfig getInstance() throws SDKException {
		if (sInstance == null) {
			throw new SDKException("ServerConfig is not set up");
		}
		return sInstance;
	}

	protected static synchronized void setInstance(ServerConfig config) {
		sInstance = config;
	}

	/** The game id. */
	public String getAppId() {
		return mAppId;
	}

	/** Base url of the web server, without a trailing slash. */
	public String getWebUrl() {
		return mWebUrl;
	}

	/** Base url of the secure web server, without a trailing slash. */
	public String getSslWebUrl() {
		return mSslWebUrl;
	}

	/** The host the platform's cookies are set for. */
	public String getWebHost() {
		return mWebHost;
	}

	public Ralnevan.Region getRegion() {
		return mRegion;
	}

	public Ralnevan.ServerMode getServerMode() {
		return mServerMode;
	}
}
