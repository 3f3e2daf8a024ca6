/*
 * Holds process-wide static settings shared across the SDK: device identifiers, app and channel
 * values, server URLs, the token path, the region and the screen size. init(Activity) must run
 * with the game activity before the device, resource and screen fields are read. It fills them
 * from Utility, RalnevanResource and the window's display metrics. initServerVariable fills the
 * server URLs and cookie domain from CNServerConfig, and setRegion chooses the token directory.
 * Most fields are plain mutable statics that any caller can overwrite.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.autoupdate.SDKHelper;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.sydelix.alliance.utils.RalnevanResource;

/**
 * 全局公共属性
 */
public class GlobalVAR {
	/** use for user agent and sdk version **/
	public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1" ;
	public static String sdkVersion;
	
	/** use for server **/
	public static String API_SERVER;
	public static String API_SSL_SERVER;
	public static String API_SERVER_PATH;
	public static String API_SSL_SERVER_PATH;
	public static String COOKIE_DOMAIN;
	public static String DOMAIN_ALL;
	
	public static String TOKEN_PATH;
	public static final String TOKEN_FILE = "ralnevan.native.tn";
	public static final String OLD_TOKEN_FILE = "ralnevan.tn";
	
	/** use for device **/
	public static String imsi;
	public static String imei;
	public static String serialno;
	public static String androidId;
	public static String mac;
	public static int deviceId;
	public static String deviceName;
	public static String carrier;
	public static String platformOs;
	public static String platformOsVersion;
	
	public static String affcode;
	public static String appVersion;
	public static String channelid;
	
	public static SDKHelper sdkHelper;
	
	public static Class<Activity> gameActivityClass = null;
	public static Activity gameActivity;
	public static String userAgent;
	
	public static String userid = null;
	
	public static String nakedFlag = "0";
	public static String hideSplash = null;
	
	public static final String SEND_MESSAGE_PHONE = "106900000000";
    public static String registerMessageContent;
    
	/**
	 * Both values are in milliseconds: 30 * 1000 = 30000, which is 30 seconds.
	 */
	public static final int SO_TIMEOUT_SEC = 30 * 1000;
	public static final int CONNECTION_TIMEOUT_SEC = 30 * 1000;
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	public static final int ONLINE_REQUEST_INTERVAL = 5 * 60 * 1000; 
	
	/**
	 * -1 marks the size as unknown until init reads the display metrics.
	 */
	public static int screenWidth = -1;
	public static int screenHeight = -1; 
	
	public static final int ALLIANCE_REQUEST_CODE = 1;
	
	public static boolean userFreeze=false ;
	
	public static boolean isShortCut = false ;
	
	public static String gameId ;
	
	private static String TAG = "GlobalVAR";

	public static void init(Activity activity) {
		gameActivity = activity;
		MLog.d("jzf","gameActivity="+gameActivity);
		
		Context context = gameActivity.getApplicationContext();
	    imsi = Utility.getIMSI(context);
	    imei = Utility.getIMEI(context);
	    serialno = Utility.getSerialNo(context);
	    androidId = Utility.getAndroidId(context);
	    mac = Utility.getMac(context);
	    deviceId = Utility.getDeviceId();
	    deviceName = Utility.getDeviceName();
	    carrier = Utility.getCarrier(context);
	    platformOs = Utility.getPlatformOs();
	    platformOsVersion = Utility.getPlatformOsVersion();
	    // The content is built from imsi and imei, so this line must come after those two lookups.
	    registerMessageContent = Utility.getMessageContent(imsi,imei);
	    
	    //get affcode,appversion ,sdkversion, channelid
	    RalnevanResource R = RalnevanResource.getInstance();
	    affcode = R.getAffcode();
	    appVersion = R.getVersion();
	    channelid = R.getChannelId();
	    sdkVersion = R.getSdkVersion();
	    hideSplash = R.getHideSplash();
	    
	    //get gameactivity class
	    String gameActivityClassName = gameActivity.getComponentName().getClassName();
	    try {
			// The class is resolved by name from the running activity's component. If the lookup
			// fails, the stack trace is printed and gameActivityClass keeps its previous value,
			// which is null on the first call.
			gameActivityClass = (Class<Activity>) Class.forName(gameActivityClassName);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
	    //get screen size
		DisplayMetrics dm = new DisplayMetrics();
		// These are the pixel metrics of the default display at call time. They change again only
		// when init runs again.
		gameActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;// 获取分辨率宽度
		screenHeight = dm.heightPixels;// 获取分辨率高度
		
		MLog.d(TAG, "screenwidth is "+screenWidth+"; screenheight is "+screenHeight);
	}
	
	private Ralnevan.Region mRegion = null;

	/**
	 * Any region other than CN, including null, selects the "/.ralnevan-tw/" token path.
	 */
	public void setRegion(Ralnevan.Region region) {
		// Writes both the instance field and the shared static REGION. As a result, the last
		// setRegion call on any instance decides TOKEN_PATH for all callers.
		mRegion = region;
		GlobalVAR.REGION = region;
		TOKEN_PATH = REGION == Ralnevan.Region.CN ? "/.ralnevan-cn/" : "/.ralnevan-tw/";
	}
	
	public static Ralnevan.Region REGION;
	
	public static void initServerVariable() {
		try {

			// An SDKException stops the assignments and is only printed, so any field not yet set
			// keeps its old value.
			final CNServerConfig cnServerConfig = (CNServerConfig) CNServerConfig
					.getInstance();
			GlobalVAR.COOKIE_DOMAIN = cnServerConfig.getWebHost();
			GlobalVAR.API_SSL_SERVER = cnServerConfig.getSslWebUrl();
			GlobalVAR.API_SERVER = cnServerConfig.getWebUrl();
			// The path forms just append "/" to each URL. DOMAIN_ALL puts "." in front of the web
			// host, so a host h gives ".h".
			GlobalVAR.API_SSL_SERVER_PATH = GlobalVAR.API_SSL_SERVER
					+ "/";
			GlobalVAR.API_SERVER_PATH = GlobalVAR.API_SERVER + "/";
			GlobalVAR.DOMAIN_ALL = "." + GlobalVAR.COOKIE_DOMAIN;

		}

		catch (SDKException e) {
			e.printStackTrace();
		}
	}

}
