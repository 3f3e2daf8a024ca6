package com.ralnevan.android.cn;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.sydelix.alliance.utils.RalnevanResource;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The server settings of the China platform, read from the app's settings resource
 * xml/ralnevan_init, whose &lt;init&gt; element carries them as attributes:
 * game_id, web_url, ssl_web_url, web_host, region (CN, TW) and server_mode (SANDBOX, PRODUCTION).
 */
public class CNServerConfig extends ServerConfig {

	private static final String TAG = "CNServerConfig";

	private static final String INIT_TAG = "init";
	private static final String GAME_ID = "game_id";
	private static final String WEB_URL = "web_url";
	private static final String SSL_WEB_URL = "ssl_web_url";
	private static final String WEB_HOST = "web_host";
	private static final String REGION = "region";
	private static final String SERVER_MODE = "server_mode";

	private CNServerConfig(String appId, String webUrl, String sslWebUrl, String webHost,
			Ralnevan.Region region, Ralnevan.ServerMode serverMode) {
		super(appId, webUrl, sslWebUrl, webHost, region, serverMode);
	}

	/**
	 * Reads the settings resource of the app of context and makes them the ServerConfig instance.
	 * 
	 * @throws SDKException when the resource is missing or a value is missing or unknown; the
	 *             settings set up before (if any) stay in place then
	 */
	public static CNServerConfig setup(Context context) throws SDKException {
		RalnevanResource resource = RalnevanResource.getInstance();
		resource.initialize(context.getApplicationContext());
		XmlResourceParser xrp = resource.getXmlForParser(RalnevanResource.INIT_XML);
		if (xrp == null) {
			throw new SDKException("settings resource " + RalnevanResource.INIT_XML + " not found");
		}
		CNServerConfig config;
		try {
			config = parse(xrp);
		} catch (XmlPullParserException e) {
			throw new SDKException("cannot read " + RalnevanResource.INIT_XML, e);
		} catch (IOException e) {
			throw new SDKException("cannot read " + RalnevanResource.INIT_XML, e);
		} finally {
			xrp.close();
		}
		setInstance(config);
		MLog.d(TAG, "server settings: web=" + config.getWebUrl() + " ssl=" + config.getSslWebUrl()
				+ " host=" + config.getWebHost() + " region=" + config.getRegion() + " mode="
				+ config.getServerMode() + " game=" + config.getAppId());
		return config;
	}

	/** These settings with another server mode (the tools screen's choice), made the instance. */
	public CNServerConfig withServerMode(Ralnevan.ServerMode mode) {
		CNServerConfig config = new CNServerConfig(getAppId(), getWebUrl(), getSslWebUrl(),
				getWebHost(), getRegion(), mode);
		setInstance(config);
		return config;
	}

	private static CNServerConfig parse(XmlResourceParser xrp) throws XmlPullParserException,
			IOException, SDKException {
		int eventType = xrp.getEventType();
		while (eventType != XmlResourceParser.END_DOCUMENT) {
			if (eventType == XmlResourceParser.START_TAG && INIT_TAG.equals(xrp.getName())) {
				String appId = required(xrp, GAME_ID);
				String webUrl = trimSlash(required(xrp, WEB_URL));
				String sslWebUrl = trimSlash(required(xrp, SSL_WEB_URL));
				String webHost = required(xrp, WEB_HOST);
				String regionName = required(xrp, REGION);
				Ralnevan.Region region = Ralnevan.Region.fromString(regionName);
				if (region == null) {
					throw new SDKException("unknown region " + regionName);
				}
				String modeName = required(xrp, SERVER_MODE);
				Ralnevan.ServerMode mode;
				try {
					mode = Ralnevan.ServerMode.valueOf(modeName.trim().toUpperCase());
				} catch (IllegalArgumentException e) {
					throw new SDKException("unknown server mode " + modeName, e);
				}
				return new CNServerConfig(appId, webUrl, sslWebUrl, webHost, region, mode);
			}
			eventType = xrp.next();
		}
		throw new SDKException("no <" + INIT_TAG + "> element in " + RalnevanResource.INIT_XML);
	}

	private static String required(XmlResourceParser xrp, String name) throws SDKException {
		String value = xrp.getAttributeValue(null, name);
		if (value == null || value.trim().length() == 0) {
			throw new SDKException(RalnevanResource.INIT_XML + ": " + name + " is missing");
		}
		return value.trim();
	}

	private static String trimSlash(String url) {
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}
}
