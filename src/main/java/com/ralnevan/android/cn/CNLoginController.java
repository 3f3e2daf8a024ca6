/*
 * Drives a web-based login for this region: it sets identification cookies, signs OAuth requests,
 * and loads them through a CNLoginProcess, either hidden or in a visible web view. It then parses
 * the callback URLs the server sends back (session, token update, launch check, outgoing link) and
 * passes the results to native code as JSON through JNIProxy. A shared Credentials object holds
 * the consumer pair and the current token pair. After a token is set, a Timer requests a new
 * access token at 75% of its lifetime by posting to a Handler; onPause and logout stop that timer.
 * The class also shows and hides a splash view and reads and erases WebView cookies.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.C2DMBaseReceiver;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoadUrlOption;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.Platform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.cn.autoupdate.ForceUpgradeModel;
import com.ralnevan.android.cn.nativelogin.utils.ImageManager;
import com.ralnevan.android.jp.JPRemoteNotificationToken;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Credentials;
import com.ralnevan.android.utils.Crypt;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.OAuth;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.UserAgentConfig;
import com.sydelix.alliance.utils.RalnevanResource;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every network step goes through the private loadUrl, which hands the URL and its display options
 * to mLoginProcess.
 */
public class CNLoginController extends LoginController {
  
  private static final String TAG = "CNLoginController";
  /**
   * Intent extra name; onResume removes the bundle stored under it so that a later resume of the
   * same intent does not see it again.
   */
  static final String EXTRA_KEY = "RALNEVAN_API_CALL";
  /**
   * Created in the constructor and set to null by releaseResource; after that, loadUrl's call
   * fails inside its own catch and nothing is loaded.
   */
  private CNLoginProcess mLoginProcess;
  private Credentials mCredentials;
  /**
   * Set by parseFeedbacks when the server reports a remote_notification_token_update, and at the
   * start of _updateRemoteNotificationToken; cleared only after a token request has been sent.
   */
  private boolean mIsPendingUpdateToken;
  
  /**
   * Needs ActivityStorage to hold a current activity and uses that activity's application context;
   * an SDKException from CNLoginProcess is printed and rethrown, so no controller is built without
   * a login process.
   */
  public CNLoginController() throws SDKException {
    MLog.v(TAG, "constructor of CNLoginController called");
    try {
      mLoginProcess = new CNLoginProcess(ActivityStorage.getInstance().getCurrent().getApplicationContext());
    } catch (SDKException e) {
        e.printStackTrace();
        throw e;
    }
    mCredentials = new Credentials();
    mIsPendingUpdateToken = false;
  }

  @Override
  public void setConsumerInfo(String consumerKey, String consumerSecret) {
    MLog.v(TAG, "on setConsumerInfo("+consumerKey+",***)");
    mCredentials.setConsumerKey(consumerKey);
    mCredentials.setConsumerSecret(consumerSecret);
  }

  /**
   * Sets empty strings rather than null, so later getToken().length() checks do not fail.
   */
  private void clearAuthToken() {
    MLog.d(TAG, "on clearAuthToken()");
    mCredentials.setToken("");
    mCredentials.setTokenSecret("");
  }
  
  @Override
  public void setAuthToken(String token, String tokenSecret, int expireIn) {
    MLog.d(TAG, "on setAuthToken("+token+",***)");
    this.mCredentials.setToken(token);
    this.mCredentials.setTokenSecret(tokenSecret);
    this._updateRemoteNotificationToken();
    kickTokenUpdater(expireIn);
  }

  /**
   * State enum indicates the different abstraction of the user-SDK life cycle.
   */
  private enum State{
    DEFAULT, 
    ON_LOGIN, 
    ON_LAUNCH, 
    ON_RESUME, 
    ON_INIT, 
  }
  
  
  /**
   * Check login status and if the credential is still valid.
   */
  @Override
  public void checkLoginStatus() throws SDKException {
  }

  /**
   * Clears the current tokens and requests an authorized access token.
   * @throws SDKException
   */
  public void getAccessToken(State state) throws SDKException {

    MLog.d(TAG, "getting access token");

    // Clearing first means the stored token is empty while this request is signed, and it stays
    // empty until a new token is set.
    clearAuthToken();
    // Refreshes the identification cookies so the web request carries the current device, package
    // and game id.
    setSDKCookies();
    String method = "GET";

    String url = ServerConfig.getInstance().getSslWebUrl() + "/_sdk_auth";
    OAuth oauth = new OAuth();

    // OAuth parameters
    TreeMap<String, String> xoauthParams = createOAuthParams(state);
    // Only this request carries a callback; updateAccessToken sends the same parameters without
    // it.
    xoauthParams.put("oauth_callback", NgCommands.NGCOMMAND_OAUTH_CALLBACK);

    oauth.setCredentials(mCredentials);
    oauth.completeRequest(method, url, xoauthParams);
    // The query string comes from completeRequest, which has just added the signature to the
    // parameters; it is appended to the URL as returned.
    String queryString = oauth.getQueryStrings();
    url = url + "?" + queryString;
    LoadUrlOption opt = new LoadUrlOption();
    opt.showWebView = false;
    opt.showProgress = false;
    opt.checkTimeout = false;
    opt.waitingForNgCommand = false;
    loadUrl(url, opt);
  }

  /**
   * Unlike getAccessToken, it keeps the current token, so the request is signed with it. It
   * targets the API server's /_sdk_chk2 and loads with timeout checking on and waitingForNgCommand
   * set. onResume calls it on the second and later resumes.
   */
  public void updateAccessToken(State state) throws SDKException {
    MLog.d(TAG, "getting access token");

    setSDKCookies();
    String method = "GET";
    String url = GlobalVAR.API_SERVER + "/_sdk_chk2";
    OAuth oauth = new OAuth();

    // OAuth parameters
    TreeMap<String, String> xoauthParams = createOAuthParams(state);

    oauth.setCredentials(mCredentials);
    oauth.completeRequest(method, url, xoauthParams);
    String queryString = oauth.getQueryStrings();
    url = url + "?" + queryString;
    LoadUrlOption opt = new LoadUrlOption();
    opt.showWebView = false;
    opt.showProgress = false;
    opt.checkTimeout = true;
    opt.waitingForNgCommand = true;
    loadUrl(url, opt);
  }

  /**
   * TreeMap keeps the keys sorted. Both flags are always present: for ON_RESUME the map is
   * game_id=<appId>, on_launch="", on_resume="1"; for DEFAULT both flags are empty.
   */
  private TreeMap<String, String> createOAuthParams(State state) {
    TreeMap<String, String> xoauthParams = new TreeMap<String, String>();
    xoauthParams.put("on_launch", (state == State.ON_LAUNCH) ? "1" : "");
    xoauthParams.put("on_resume", (state == State.ON_RESUME) ? "1" : "");
    xoauthParams.put("game_id", Platform.getInstance().getAppId());
    return xoauthParams;
  }

  @Override
  public void setSDKCookies() {
    // Hashed device id
    String hash = Crypt.sha1Hex(Platform.getInstance().getDeviceId());

    // Append game_id
    String appId = Platform.getInstance().getAppId();
    // Append app_version
    int version = Platform.getInstance().getAppVersion();

    String domain = GlobalVAR.API_SSL_SERVER;
    String cookieDomain = GlobalVAR.COOKIE_DOMAIN;
    UserAgentConfig userAgentConfig = new UserAgentConfig();
    String bundle = Platform.getInstance().getCanonicalizedBundleIdentifier();

    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.setCookie(domain, "SP_SDK_DEVICE_ID=" + hash + ";domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_TYPE=" + userAgentConfig.getTarget() + "-android;domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_VERSION=" + Ralnevan.getSdkVersion() + ";domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_GAME_ID=" + appId + ";domain=" + cookieDomain);
    String pkg = ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
    cookieManager.setCookie(domain, "SP_SDK_ANDROID_PACKAGE=" + pkg + ";domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_BUNDLE_IDENTIFIER=" + pkg + ";domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_RALNEVAN_BUNDLE_IDENTIFIER=" + bundle + ";domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_APP_IDENTIFIER=android:" + pkg + ";domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_A_ID=android_id;domain=" + cookieDomain);
    cookieManager.setCookie(domain, "SP_SDK_VERSION_CODE=" + version + ";domain=" + cookieDomain);
    String referFrom = TrackingReceiver.getInstallReferrer(ActivityStorage.getInstance().getCurrent());
    // The referrer cookie is written only when an install referrer was recorded; otherwise an
    // earlier cookie of that name is left untouched.
    if (referFrom != null) {
      cookieManager.setCookie(domain, "SP_SDK_INSTALL_REFERRER=" + referFrom + ";domain=" + cookieDomain);
    }
    // Flushes the cookie store so the web view's next request sees the new values.
    CookieSyncManager.getInstance().sync();
    MLog.d(domain, "@@@---setSDKCookies:" + cookieManager.getCookie(domain));
  }

  @Override
  public synchronized void showLoginDialog() throws SDKException {
  }
  
  public synchronized void dismissLoginDialog() {
  }
  
  /**
   * Pauses, then destroys, then drops the process; a second call does nothing because the field is
   * already null.
   */
  public void releaseResource()
  {
      if (mLoginProcess != null) {
	  mLoginProcess.onPause();
	  mLoginProcess.onDestroy();
	  mLoginProcess = null;
      }
  }
  
  /**
   * The method field is the enum ordinal, so reordering JPLoginFunctions changes the value the
   * native side receives; the same holds for every native call below.
   */
  public void onLoginRequired() {
    try {
      JSONObject obj = new JSONObject();
      obj.put("method", JNIProxy.JPLoginFunctions.ON_LOGIN_REQUIRED.ordinal());
      String callRet = JNIProxy.callNativeCNLogin(obj.toString());
      MLog.v(TAG, "onLoginRequired returns " + callRet);
    } catch (Exception e) {
      MLog.e(TAG, "json serialize error:", e);
    }
  }
  
  /**
   * Callback that only logs the outcome of a notification-token update.
   */
  public class OnUpdateRemoteNotificationTokenComplete implements RemoteNotification.OnUpdateRemoteNotificationTokenComplete {
      private static final String TAG = "RemoteNotificationOnUpdateTokenComplete";

    @Override
    public void onSuccess() {
        MLog.d(TAG, "WB07-- Updated remote notification token.");
    }

    @Override
    public void onError(com.ralnevan.android.Error e) {
      MLog.e(TAG, e.toString());
    }
  }
  
  /**
   * Registers the callback to get a numeric id and sends it as a string request_id, so that the
   * response can be matched to this callback; serialization errors are logged and the request is
   * not sent.
   */
  private static void _updateToken(JPRemoteNotificationToken jpToken,
          OnUpdateRemoteNotificationTokenComplete callback) {
      int _id = CallbackRegistry.getInstance().push(callback);
      try {
        JSONObject root = new JSONObject();
        JSONObject token = jpToken.toJsonObject();
        root.put("request_id", Integer.toString(_id));
        root.put("namespace", "Social.Common.RemoteNotification");
        root.put("method",
                JNIProxy.SocialAPIs.COMMON_REMOTENOTIFICATION_UPDATE_TOKEN.ordinal());
        root.put("token", token);
        MLog.v(TAG, "remote notification token ---sending social api request:" + root.toString());
        JNIProxy.sendSocialAPIRequest(root.toString());
      } catch (Exception e) {
        MLog.e(TAG, "json serialize error:", e);
      }
  }
  
  /**
   * Chooses a token by region. In TW it sends the registration id, but only when it is non-empty.
   * In CN it sends GlobalVAR.mac as the token. Any other case only logs. The pending flag is set
   * at the start and cleared only after a send, so it stays set for other regions, for an empty
   * id, or when ServerConfig fails and the method returns early.
   */
  private void _updateRemoteNotificationToken() {
    MLog.v(TAG, "_updateRemoteNotificationToken called");
    final String registration_id = C2DMBaseReceiver.getRegistrationId();
    mIsPendingUpdateToken = true;
    Ralnevan.Region region = null;
    try {
      ServerConfig sc = ServerConfig.getInstance();
      region = sc.getRegion();
    } catch (SDKException e) {
      MLog.e(TAG, "getBalanceButton error:", e);
      return;
    }
    
    String device_id = Crypt.sha1Hex(Platform.getInstance().getDeviceId());
    // Example: region TW with an empty registration id fails this test and the CN test, so the
    // else branch logs "registration_id length=0 isPendingUpdateToken=true".
    if (region == Ralnevan.Region.TW && registration_id.length() > 0 && mIsPendingUpdateToken) {
      // Send the registration ID to the server
      if (region == Ralnevan.Region.TW) {
          JPRemoteNotificationToken token = new JPRemoteNotificationToken(
                  registration_id, device_id,
                  "tw.ralnevan.dena_db.g"+Platform.getInstance().getAppId(), "GCM");
          _updateToken(token, (new OnUpdateRemoteNotificationTokenComplete()));
          MLog.v(TAG, "Sending registration id to send to the server.");
    
    // Reset the pending flag to avoid sending the same token twice.
        mIsPendingUpdateToken = false;
      }
    } else if (region == Ralnevan.Region.CN){
      MLog.d(TAG, "Gobby-- _updateRemoteNotificationToken -- CN" );
      JPRemoteNotificationToken token = new JPRemoteNotificationToken(
          GlobalVAR.mac, 
          device_id, "cn.ralnevan.dena_db.g"+Platform.getInstance().getAppId(), "C2DM");
      _updateToken(token, (new OnUpdateRemoteNotificationTokenComplete()));  
       MLog.d(TAG, "Sending registration id to send to the server.");
        mIsPendingUpdateToken = false;
    }
    else {
      MLog.v(TAG, "registration_id length=" + registration_id.length() + " isPendingUpdateToken=" + mIsPendingUpdateToken);
    }
    
  }

  @Override
  public void onLoginComplete(String app_user_id) {
    dismissLoginDialog();
    setUserId(app_user_id);
    try {
      getAccessToken(State.ON_LOGIN);
    } catch (SDKException e) {
      MLog.e(TAG, "getAccessToken error:", e);
    }
  }

  /**
   * Same token request as onLoginComplete but without setting the user id; handleSessionResponse
   * has already set it when user_id was present in the URL.
   */
  public void onAlreadyLoggedIn(String app_user_id) {
    dismissLoginDialog();
    try {
      getAccessToken(State.ON_LOGIN);
    } catch (SDKException e) {
      MLog.e(TAG, "getAccessToken error:", e);
    }
  }

  /**
   * Passes the raw string to native code and ignores the return value; handleSessionResponse
   * relies on this call to produce a token.
   */
  public void parseCredentialsInfo(String credentialsInfo) {
    try {
      JSONObject obj = new JSONObject();
      obj.put("method", JNIProxy.JPLoginFunctions.PARSE_CREDENTIALS_INFO.ordinal());
      obj.put("credentials_info", credentialsInfo);
      JNIProxy.callNativeCNLogin(obj.toString());
    } catch (Exception e) {
      MLog.e(TAG, "json serialize error:", e);
    }
  }

  public void parseAppInfo(String appInfo) {
    try {
      JSONObject obj = new JSONObject();
      obj.put("method", JNIProxy.JPLoginFunctions.PARSE_APP_INFO.ordinal());
      obj.put("app_info", appInfo);
      String callRet = JNIProxy.callNativeCNLogin(obj.toString());
      MLog.v(TAG, "parseAppInfo returns " + callRet);
    } catch (Exception e) {
      MLog.e(TAG, "json serialize error:", e);
    }
  }

  /**
   * Expects a JSON array of objects and only ever sets the flag, never clears it. A malformed
   * string or an element that is not an object stops the loop there, and flags already set stay
   * set.
   */
  private void parseFeedbacks(String feedbacks){
      try {
          JSONArray feedbacks_json = new JSONArray(feedbacks);
          for (int i = 0; i < feedbacks_json.length(); ++i) {
            JSONObject feedback = (JSONObject)feedbacks_json.get(i);
            if (feedback.has("type") && feedback.getString("type").equals("remote_notification_token_update")) {
              mIsPendingUpdateToken = true;
            }
          }
      } catch (Exception e) {
        e.printStackTrace();
      }
  }
  
  @Override
  public void handleSessionResponse(String url) throws SDKException {
    MLog.d(TAG, "#################CNLoginController::handleSessionResponse("+url+")###############");
    Bundle bundle = UrlUtils.parseUrl(url);
    MLog.v(TAG, "urlBundle=" + bundle);
    String app_user_id = bundle.getString("user_id");
    if (app_user_id != null) {
      setUserId(app_user_id);
    }
    
    String feedbacks = bundle.getString("feedbacks");
    if (feedbacks != null){
        parseFeedbacks(feedbacks);
    }
    
    if (bundle.containsKey("please_login")) {
      MLog.d(TAG, "####---please_login---####");
      MLog.v(TAG, "please_login received");
      // Loads the SSO start page in a visible web view with progress, so the user can sign in as
      // someone else.
      if (bundle.containsKey("other_user")) {
        // sign in as other user
        String logoutUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=begin";
        LoadUrlOption opt = new LoadUrlOption();
        opt.showWebView = true;
        opt.showProgress = true;
        opt.checkTimeout = false;
        opt.waitingForNgCommand = false;
        loadUrl(logoutUrl, opt);
      } else {
        // login required
        onLoginRequired();
      }
    } else if (bundle.containsKey("login_complete")){
        MLog.v(TAG, "login_complete: user_id=[" + app_user_id + "]");
        // app_user_id is null if the URL had no user_id, and it is passed on that way.
        onLoginComplete(app_user_id);
    } else if (bundle.containsKey("credentialsInfo")) {
        MLog.v(TAG, "updating credentials info...");
        String credentialsInfo = bundle.getString("credentialsInfo");
        String appInfo = bundle.getString("appInfo");
        String oauth_expires_in = bundle.getString("oauth_expires_in");
        // Emptying the token here means the check below passes only if a new token was set while
        // the native side parsed the credentials.
        this.mCredentials.setToken("");
        this.mCredentials.setTokenSecret("");
                
        // With the switch off, a setAuthToken call made during parsing stores the token without
        // starting the refresh timer; the switch is turned back on right after.
        patchToggleTokenUpdater(false);
        parseCredentialsInfo(credentialsInfo);
        patchToggleTokenUpdater(true);

        parseAppInfo(appInfo);
        
        dismissLoginDialog();
        if ( this.mCredentials.getToken().length() == 0 ) {
          MLog.e(TAG, "No valid credential tokens.");
        } else {
          // Missing, non-numeric or non-positive values fall back to 3600 seconds: "7200" gives
          // 7200, "0" gives 3600, and null makes parseInt throw, which also leaves 3600.
          int expire_in = 3600; // sec.
          try {
            expire_in = Integer.parseInt(oauth_expires_in);
            if ( expire_in <= 0 ) {
              expire_in = 3600;
            }
          } catch ( Exception e ) {
            // fail safe
          }
          // Passes an empty app info because parseAppInfo has already sent it to native code.
          onTokenUpdated( this.mCredentials.getToken(), this.mCredentials.getTokenSecret(), expire_in, "" );
        }
    } else if (bundle.containsKey("already_login")) {
      MLog.v(TAG, "already_login: user_id=[" + app_user_id + "]");
      dismissLoginDialog();
      MLog.v(TAG, "already_login received");
      onAlreadyLoggedIn(app_user_id);
    }
  }
  
  @Override
  public void handleTokenUpdateResponse(String url) {
    dismissLoginDialog();
    Bundle bundle = UrlUtils.parseUrl(url);
    
    String app_user_id = bundle.getString("user_id");
    if (app_user_id != null) {
      setUserId(app_user_id);
    }

    String token = bundle.getString("oauth_token");
    String tokenSecret = bundle.getString("oauth_token_secret");
    int oauth_expires_in = 3600; // sec.
    try {
      oauth_expires_in = Integer.parseInt(bundle.getString("oauth_expires_in"));
      if ( oauth_expires_in <= 0 ) {
        oauth_expires_in = 3600;
      }
    } catch ( Exception e ) {
      // fail safe
    }

    String appInfo = bundle.getString("app_info");
    MLog.v(TAG, "at handleTokenUpdateResponse:token"+ token + ":tokenSecret:***:appInfo:" + appInfo );

    onTokenUpdated(token, tokenSecret, oauth_expires_in, appInfo);
  }
  
  @Override
  public void handleSsoLoginResponse(String url) throws SDKException {
    handleSessionResponse(url);
  }
  
  @Override
  public void handleLoginCancelResponse(String url) throws SDKException {
    dismissLoginDialog();
  }
  
  @Override
  /**
   * Check if the game application is installed on device
   */
  public void handleLaunchingResponse(String url) {
    MLog.d(TAG, "###############CNLoginController::handleLaunchingResponse("+url+")###########");

    Bundle bundle = UrlUtils.parseUrl(url);
    MLog.d(TAG, "!!!!!!##########urlBundle=" + bundle + "##############!!!!!!!!!!!!!!!");
    if (bundle.containsKey("url"))
    {
        String packageUrl = bundle.getString("url");
        Uri uri = Uri.parse(packageUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
        List<ResolveInfo> installAppList = ActivityStorage.getInstance().getCurrent().getPackageManager().queryIntentActivities(intent, 0);
        MLog.d(TAG, "installAppList" + installAppList);
		
        List<String> packageNameList = new ArrayList<String>();
        for (ResolveInfo resolveInfo : installAppList)
        {
           packageNameList.add(resolveInfo.activityInfo.packageName);
        }
        
        String [] packageList = null;
        if (bundle.containsKey("packages"))
        {
            String packageNames = bundle.getString("packages");
            // An empty packages string is treated the same as a missing one.
            if (packageNames != null && packageNames.length() > 0)
                packageList = packageNames.split(":");
        }
        
        int canlaunch = 0; //0 is error or not exist
	    
		    if (packageList != null)
		    {
			for (int i = 0; i < packageList.length; i++)
			{
			    MLog.d(TAG, "!!!!!!!!##########packageName=" + packageList[i] + "###########!!!!!!!!!!");
	
			    if (packageNameList.contains(packageList[i]))
			    {
				canlaunch = i + 1;
				break;
			    }
			}
		    }
		    else if(packageNameList.size() > 0)
		    {
			canlaunch = 1;
		    }
		
		
	
		// The result is delivered by loading a javascript: URL, so it runs in the current page.
		String script = "javascript:can_launch(" + canlaunch + ");";
        LoadUrlOption opt = new LoadUrlOption();
		opt.showWebView = false;
		opt.showProgress = true;
		opt.checkTimeout = true;
		opt.waitingForNgCommand = false;
		loadUrl(script, opt);
    }
  }
  
  /**
   * Handling the response from ng webserver while its detected the page content is showing the web-link and trying to
   * jump outside of the webview.
   */
  @Override
  public void handleOutgoingResponse(String url) {
    MLog.d(TAG, "##################CNLoginController::handleOutgoingResponse("+url+")###################");
    Bundle bundle = UrlUtils.parseUrl(url);
    MLog.d(TAG, "urlBundle=" + bundle);
    if (bundle.containsKey("url")) {
      Activity current = ActivityStorage.getInstance().getCurrent();
      String packageUrl = bundle.getString("url");
      Uri uri = Uri.parse(packageUrl);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      String appId = Platform.getInstance().getAppId();

      if (intent.getScheme().equals("ralnevan-cn-" + appId)) {
        try {
          LoginController.getInstance().onLoginComplete(Platform.getInstance().getUserId());
        } catch (SDKException e) {
          e.printStackTrace();
        }
        
      }else{
        if (intent.getScheme().equals("ralnevan-cn")) {
          uri = Uri.parse(packageUrl + "&" + "packageName" + "=" + current.getPackageName());
          intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        MLog.d(TAG, "!!!!!!!!!!!!!###########handleNgcoreCommand out uri=" + uri);
        MLog.d(TAG, "!!!!!!!!!!!!!###########handleNgcoreCommand out intent=" + intent);
        List<ResolveInfo> installAppList = current.getPackageManager().queryIntentActivities(intent, 0);
        MLog.d(TAG, "installAppList" + installAppList);

        List<String> packageNameList = new ArrayList<String>();
        for (ResolveInfo resolveInfo : installAppList) {
             packageNameList.add(resolveInfo.activityInfo.packageName);
             MLog.d(TAG, " packageNameList.add(" + resolveInfo.activityInfo.packageName);
             
        }

        String[] packageList = null;
        if (bundle.containsKey("packages")) {
          String packageNames = bundle.getString("packages");
          if (packageNames != null && packageNames.length() > 0){
            packageList = packageNames.split(":");
          }
        }

        // Without a package list, the implicit intent starts if any activity matches. With a list,
        // the first listed package that is installed is pinned with setPackage, so only that app
        // receives the intent.
        if (packageList == null) {
          if (packageNameList.size() > 0){
            current.startActivity(intent);
          }
        } else {
          for (int i = 0; i < packageList.length; i++) {
            MLog.d(TAG, "startActivity packageName=" + packageList[i]);
            if (packageNameList.contains(packageList[i])) {
              MLog.d(TAG, "startActivity packageName found");
              intent.setPackage(packageList[i]);
              current.startActivity(intent);
              break;
            }
          }
        }
        return;
      }
    }
    
  }

  /**
   * Platform is updated even when the native call throws, because that exception is caught and
   * only logged.
   */
  private void setUserId(String userId) {
    try {
      JSONObject obj = new JSONObject();
      obj.put("method", JNIProxy.JPLoginFunctions.SET_USER_ID.ordinal());
      obj.put("user_id", userId);
      String callRet = JNIProxy.callNativeCNLogin(obj.toString());
      MLog.v(TAG, "setUserId returns " + callRet);
    } catch (Exception e) {
      MLog.e(TAG, "json serialize error:", e);
    }
    Platform.getInstance().setUserId(userId);
  }

  /**
   * Passes values as given; token or secret may be null when they come from
   * handleTokenUpdateResponse.
   */
  public void onTokenUpdated(String token, String tokenSecret, int expires_in, String appInfo) {
    MLog.d(TAG, "push token update--- token: " + token +"     tokenSecret: ***    expiresIn: " + expires_in + "   appInfo: " + appInfo + "" );
    try {
      JSONObject obj = new JSONObject();
      obj.put("method", JNIProxy.JPLoginFunctions.ON_TOKEN_UPDATED.ordinal());
      obj.put("token", token);
      obj.put("token_secret", tokenSecret);
      obj.put("expires_in", expires_in);
      obj.put("app_info", appInfo);
      String callRet = JNIProxy.callNativeCNLogin(obj.toString());
      MLog.v(TAG, "onTokenUpdated returns :" + callRet);
    } catch (Exception e) {
      MLog.e(TAG, "json serialize error:", e);
    }
  }

  @Override
  public Credentials getCredentials() {
    return mCredentials;
  }

  /**
   * Only a later setAuthToken call starts the timer again.
   */
  @Override
  public void onPause() {
    stopTokenUpdater();
  }

  /**
   * Handler created in showSplashScreen to run onSplashComplete after its delay.
   */
  Handler mSplashHandler;
  /**
   * Starts true; handleSessionResponse and updatingCredentialsInfo turn it off only while native
   * code parses credentials.
   */
  boolean mTokenUpdaterSwitch = true;
  /**
   * new Handler() binds to the Looper of the thread that calls kickTokenUpdater, so that thread
   * must have one.
   */
  Handler mTokenUpdaterHandler = null;
  Timer mTokenUpdateTimer = null;
  
  
  private void patchToggleTokenUpdater(boolean toggle) {
    mTokenUpdaterSwitch = toggle;
  }
  
  /**
   * Replaces any running timer with a new non-daemon Timer. For expires_in 3600, interval is
   * 3600*1000*0.75 = 2,700,000 ms, so the first refresh comes after 45 minutes and then every 45
   * minutes at a fixed rate.
   */
  private synchronized void kickTokenUpdater(int expires_in) {
    if ( mTokenUpdaterSwitch == true ) {
    } else {
      MLog.d(TAG, "kickTokenUpdater() called, but this is disabled.");
      return ;
    }
    if ( mTokenUpdateTimer != null ) {
      stopTokenUpdater();
    }
    // the task posts through its own handler, which stopTokenUpdater may clear meanwhile
    final Handler handler = mTokenUpdaterHandler = new Handler();
    mTokenUpdateTimer = new Timer(false);
    // refresh the token after 75% of its lifetime
    long interval = (long) ( (expires_in * 1000) * 0.75 );

    mTokenUpdateTimer.scheduleAtFixedRate(new TimerTask() {
        @Override
        public void run() {
            handler.post(new Runnable() {
                    public void run() {
                        try {
                            MLog.d(TAG, "The access token updating now...");
                            getAccessToken(State.DEFAULT);
                        } catch (SDKException e) {
                            e.printStackTrace();
                        }
                    }
                });
        }
    }, interval, interval);
  }
  
  /**
   * cancel stops future ticks and purge drops cancelled tasks from the queue; a runnable already
   * posted to the handler still runs. It is synchronized with kickTokenUpdater so that starting
   * and stopping do not interleave.
   */
  private synchronized void stopTokenUpdater() {
    if ( mTokenUpdateTimer != null ) {
      MLog.d( TAG, "Stop tokenUpdater." );
      mTokenUpdateTimer.cancel();
      mTokenUpdateTimer.purge();
      mTokenUpdaterHandler = null;
      mTokenUpdateTimer = null;
    }
  }

  /**
   * Shared with hideSplashScreen, which hides the view and recycles the bitmap.
   */
  View mSplashView = null;
  private Bitmap splashBitmap;

  @Override
  public void showSplashScreen() {
    MLog.v(TAG, "showing splash screen");
    mSplashView = RalnevanResource.getInstance().getLayoutForView("ralnevan_splash");
    try {
    CNServerConfig sc = (CNServerConfig) CNServerConfig.getInstance();
                  RalnevanResource R = RalnevanResource.getInstance();
                  ImageView splashImage = (ImageView) mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_imageview"));
                  
                  DisplayMetrics dm = new DisplayMetrics();
                  ActivityStorage.getInstance().getCurrent().getWindowManager().getDefaultDisplay().getMetrics(dm);
                  int screenWidth = dm.widthPixels;
                  int screenHeight = dm.heightPixels;
            // Orientation comes from the current display size: 1920x1080 has height below width
            // and picks the landscape image, while a square screen picks the portrait image.
            if(screenHeight < screenWidth) {
                      splashBitmap = ImageManager.getCorrectSizeBitmap(Ralnevan.getCurrentActivity(),R.getDrawableForId("ralnevan_splash_l"), screenWidth); 
                      MLog.e(TAG, "LANDSCAPE");
            }
            else {
                      splashBitmap = ImageManager.getCorrectSizeBitmap(Ralnevan.getCurrentActivity(),R.getDrawableForId("ralnevan_splash_p"), screenWidth); 
                      MLog.e(TAG, "PORTRAIT");
            }
                  // A null or recycled bitmap leaves the ImageView with whatever the layout gave
                  // it.
                  if (!(splashBitmap == null) && !splashBitmap.isRecycled()){
                      splashImage.setImageBitmap(splashBitmap);
                  }
	
		if (sc.getServerMode() == Ralnevan.ServerMode.SANDBOX) {
		    TextView splashMessage = (TextView) mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_textview"));
		    splashMessage.setText("SANDBOX");
		}
    } catch (Exception e){
        e.printStackTrace();
    }
    
    // The view is laid over the current content and fills its parent; hiding it later only makes
    // it invisible and does not remove it.
    ActivityStorage.getInstance().getCurrent().addContentView(mSplashView, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
    mSplashHandler = new Handler();
    // The delayed run is posted to the looper of the calling thread.
    mSplashHandler.postDelayed(new Runnable() {
      public void run() {
        final Platform platform = Platform.getInstance();
            platform.onSplashComplete();
      }
    }, 2000);
    
    
  }

  @Override
  public void showSplashScreen(int p_layoutId) {
    
  }

  @Override
  public void hideSplashScreen() {
    MLog.v(TAG, "hides splash screen");
    if (ForceUpgradeModel.isForced == false) {
      Ralnevan.getCurrentActivity().runOnUiThread(new Runnable() {
        public void run() {
          if (mSplashView != null) {

            mSplashView.setVisibility(View.INVISIBLE);
            ImageView splashImage = (ImageView) mSplashView.findViewById(RalnevanResource.getInstance().getId("splash_imageview"));
            splashImage.setImageBitmap(null);
            if (splashBitmap != null) {
              splashBitmap.recycle();
            }
          }
      
      
        }
      });
    }
    
  }

  /**
   * Turns "a=1; b=2; c" into {a=1, b=2, c=""}; a pair holding more than one '=', such as "x=a=b",
   * splits into three parts and is skipped. No cookies gives an empty map.
   */
  private static HashMap<String, String> getUrlCookies(String url) {
    CookieManager cookieManager = CookieManager.getInstance();
    String cookieStr = cookieManager.getCookie(url);

    HashMap<String, String> hm = new HashMap<String, String>();

    if (cookieStr != null) {
      String[] cookies = cookieStr.split(";");
      for (String cookie : cookies) {
        String[] cookieValue = cookie.split("=");
        if (cookieValue.length == 1) {
          hm.put(cookieValue[0].trim(), "");
        }
        if (cookieValue.length == 2) {
          hm.put(cookieValue[0].trim(), cookieValue[1].trim());
        }
      }
    }

    return hm;
  }

  /**
   * Overwrites every cookie now visible for the API SSL server with an expired one, then has the
   * manager drop expired cookies; the before and after states are logged.
   */
  public static void eraseSdkCookie() {
    String url = GlobalVAR.API_SSL_SERVER;
    String urlPath = GlobalVAR.API_SSL_SERVER;
    CookieManager cookieManager = CookieManager.getInstance();

    MLog.d(TAG, "cookies pre:" + cookieManager.getCookie(url));

    HashMap<String, String> hm = getUrlCookies(url);

    Set<String> keys = hm.keySet();
    for (String key : keys) {
      MLog.v(TAG, "removing:" + key);
      cookieManager.setCookie(url, key
              + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT;domain=" + urlPath);
    }

    cookieManager.removeExpiredCookie();
    MLog.d(TAG, "cookies post:" + cookieManager.getCookie(url));
  }

  /**
   * createInstance must run before the sync manager is used; removeAllCookie clears cookies for
   * every site, not only this SDK's.
   */
  public static void clearCookie() {
    CookieSyncManager.createInstance(Ralnevan.getCurrentActivity().getApplicationContext());
    CookieManager cookieManager = CookieManager.getInstance();
    cookieManager.removeAllCookie();
  }

  @Override
  public void logout() {
    String logoutUrl;
    try {
      logoutUrl = ServerConfig.getInstance().getSslWebUrl() + "/_logout";
    } catch (SDKException e) {
      e.printStackTrace();
      return;
    }
    LoadUrlOption opt = new LoadUrlOption();
    opt.showWebView = false;
    opt.showProgress = true;
    opt.checkTimeout = true;
    opt.waitingForNgCommand = false;
    loadUrl(logoutUrl, opt);
    deleteUserSession();

    eraseSdkCookie();
    setSDKCookies();
  }

  @Override
  public void onResume() {
    Activity current = ActivityStorage.getInstance().getCurrent();
    Intent intent = current.getIntent();
    MLog.d(TAG, "onResume() intent=" + intent);
    MLog.d(TAG, "onResume() data=" + intent.getDataString());
    Bundle bundle = intent.getExtras();
    MLog.d(TAG, "Invoking intent=" + intent.toString());
    MLog.d(TAG, "Intent data=" + intent.getDataString());
    MLog.d(TAG, "Intent extras=" + intent.getExtras());
    if (bundle != null) {
      for (String key : intent.getExtras().keySet())
        MLog.d(TAG, "" + key + ":" + intent.getExtras().get(key).toString());
    }

    if (bundle != null) {
      MLog.d(TAG, "onResume() uri=" + bundle.getString("uri"));
      try {
        if (bundle.getString("uri") != null) {
          URI uri = new URI(bundle.getString("uri"));
          String queryStrings = uri.getQuery();
          // A URI without a query gives null here, which makes getQueryMap throw; that is caught
          // and logged, and the method goes on with the normal resume path.
          Map<String, String> queryMap = getQueryMap(queryStrings);
          loginBySsoToken(queryMap.get("token"));
          return;
        }
      } catch (Exception e) {
        MLog.e(TAG, "failed to get token", e);
      }
    }

    bundle = intent.getBundleExtra(EXTRA_KEY);
    if (bundle != null) {
      MLog.w(TAG, "NOT IMPLEMENTED YET!  onResume() bundle=" + bundle.toString());
      intent.removeExtra(EXTRA_KEY);
    }

    if(mHasCalledResume) {
      try {
        updateAccessToken(State.ON_RESUME);
      } catch (SDKException e) {
        MLog.w(TAG, "updateAccessToken() failed.", e);
      }
      
    }
    mHasCalledResume = true;
  }  
  /**
   * Stays false until the first onResume finishes, so the first resume does not refresh the token.
   */
  boolean mHasCalledResume = false;

  /**
   * Loads the SSO end page with the token in a visible web view with progress and no timeout
   * check.
   */
  private void loginBySsoToken(String token) {
    String ssoUrl;
    try {
      ssoUrl = ServerConfig.getInstance().getSslWebUrl() + "/_lg?sso=end&token=" + token;
    } catch (SDKException e) {
      e.printStackTrace();
      return;
    }
    LoadUrlOption opt = new LoadUrlOption();
    opt.showWebView = true;
    opt.showProgress = true;
    opt.checkTimeout = false;
    opt.waitingForNgCommand = false;
    loadUrl(ssoUrl, opt);
  }

  /**
   * "token=abc&x" gives {token=abc, x=""}, and "a=b=c" gives a=b because only the first two parts
   * are used. A repeated name keeps its last value, and values are not URL-decoded.
   */
  private static Map<String, String> getQueryMap(String query) {
    String[] params = query.split("&");
    Map<String, String> map = new HashMap<String, String>();
    for (String param : params) {
      String name = param.split("=")[0];
      String value = "";
      if (param.split("=").length > 1) {
        value = param.split("=")[1];
      }
      map.put(name, value);
    }
    return map;
  }

  /**
   * Exceptions from the login process, including a null process after releaseResource, are printed
   * and not rethrown, so callers cannot tell that a load failed.
   */
  private void loadUrl(String url, LoadUrlOption opt) {
    try {
      MLog.d(TAG, "loading url:" + url);
      mLoginProcess.loadUrl(url, opt);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears the token pair, stops the refresh timer, blanks the Platform user id, then tells native
   * code to drop its session.
   */
  private void deleteUserSession() {
    mCredentials.setToken("");
    mCredentials.setTokenSecret("");

    stopTokenUpdater();
    Platform.getInstance().setUserId("");
    try {
      JSONObject obj = new JSONObject();
      obj.put("method", JNIProxy.JPLoginFunctions.DELETE_USER_SESSION.ordinal());
      JNIProxy.callNativeCNLogin(obj.toString());
    } catch (Exception e) {
      MLog.e(TAG, "json serialize error:", e);
    }
  }

  /**
   * Follows the credentialsInfo branch of handleSessionResponse but does not clear the token first
   * and passes the caller's expire_in unchanged, without the 3600-second fallback.
   */
  public void updatingCredentialsInfo(String credentialsInfo, String appInfo, int expire_in) {
   
    MLog.v(TAG, "updating credentials info...");
   
    patchToggleTokenUpdater(false);
    
    parseCredentialsInfo(credentialsInfo);
    
    patchToggleTokenUpdater(true);

    parseAppInfo(appInfo);
    
    onTokenUpdated( mCredentials.getToken(), mCredentials.getTokenSecret(), expire_in, "");
  }
}
