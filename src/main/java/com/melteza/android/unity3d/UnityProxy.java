/*
 * Bridges a Unity game and an Android SDK in both directions through static methods. One group
 * forwards SDK events to Unity by calling UnitySendMessage on the "LCMCallback" game object, using
 * a method name from the constants below and a string argument that is often a hand-built JSON
 * object. The other group is called from Unity and forwards to LCMSDK, the LCMUnitySDKActivity
 * instance or the WechatShare singleton, posting UI-touching SDK calls through the static
 * activity. loginComplete and initSDK share hasInit and initMsg, so login data reaches Unity only
 * after both have run, in either order.
 */
package com.melteza.android.unity3d;

import android.app.Activity;
import android.util.Log;

import com.sydelix.lcm.common.Utils;
import com.sydelix.lcm.sdk.LCMSDK;
import com.unity3d.player.UnityPlayer;

public class UnityProxy {

    /**
     * 从Unity调用的java api
     */
    public static Activity activity;
    
    // LCM 回调
    private static final String kLCM_CALLBACK = "LCMCallback";

    // 登录成功
    private static final String kLCM_LOGIN_COM = "loginComplete";

    private static final String kLCM_QUIT_COMPLETE = "onQuitComplete";
    
    // 登录失败
    private static final String kLCM_LOGIN_FAI = "loginFailure";

    // 登出成功
    private static final String kLCM_LOGOUT_COM = "logoutComplete";
    
    // 购买成功
    private static final String kLCM_PURCHASE_SUC = "purchaseSuccess";
    
    // 购买失败
    private static final String kLCM_PURCHASE_FAI = "purchaseFailure";
    
    // 余额信息的刷新
    private static final String kLCM_REFRESH_MON = "refreshBtn";
    
    private static final String kLCM_SESS_OCC = "sendSessionOccupied";

    private static final String kLCM_SESS_FRE_TEM = "sendSessionFreenzeTemp";

    private static final String kLCM_SESS_FRE_PER = "sendSessionFreenzePerm";

    private static final String kLCM_SESS_ERR = "sendSessionError";

    private static final String kLCM_SESS_UPD = "sendSessionUpdate";

    private static final String kLCM_SESS_NEED_GOOGLE = "sendSessionNeedGoogle";

    private static final String kLCM_REMOTE_NOTIFICATION = "sendRemoteNotifiaction";

    private static final String kLCM_PURCHASE_INT = "purchaseIntercept";

    private static final String kLCM_PURCHASE_OFF = "purchaseOff";

    private static final String kLCM_PURCHASE_NEED_GOOGLE = "sendPurchaseNeedGoogle";

    private static final String kLCM_WECHAT_SHARE_CALLBACK = "wechatShareCallback";

    private static final String TAG = "UnityProxy";
    
    /**
     * Set by whichever of loginComplete and initSDK runs first; the second one finds it true and
     * delivers initMsg. It is never reset, so after that every loginComplete and initSDK call
     * sends at once.
     */
    private static boolean hasInit = false;
    
    /**
     * Holds the last login payload and stays empty until loginComplete runs, so an initSDK call
     * made while hasInit is already true but before any login sends an empty string.
     */
    private static String initMsg = "";
    public static boolean menubarInited = false;
    
    public static void quitComplete(){
    	Log.i(TAG, "quitComplete:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_QUIT_COMPLETE, "");
    }
    
    public static void sendRemoteNotifiaction(String params){
    	Log.i(TAG, "sendRemoteNotifiaction:"+params);
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_REMOTE_NOTIFICATION, params);
    }
     
    public static void sendSessionOccupied()
    {
        Log.i(TAG, "sendSessionOccupied:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_SESS_OCC, "");
    }

    public static void sendSessionFreenzeTemp()
    {
        Log.i(TAG, "sendSessionFreenzeTemp:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_SESS_FRE_TEM, "");
    }

    public static void sendSessionFreenzePerm()
    {
        Log.i(TAG, "sendSessionFreenzePerm:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_SESS_FRE_PER, "");
    }

    public static void sendSessionError()
    {
        Log.i(TAG, "sendSessionError:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_SESS_ERR, "");
    }

    public static void sendSessionUpdate(long userId, String accessToken)
    {
        // Example: userId 42 and token "abc" give {"userID":"42","token":"abc"}; the id is quoted,
        // so Unity receives it as a string. The log line below leaves out the token.
        String params ="{"+"\"userID\":\""+userId+"\",\"token\":\""+accessToken+"\""+"}";
        Log.i(TAG, "sendSessionUpdate:userID="+userId);
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_SESS_UPD, params);
    }

    public static void sendSessionNeedGoogle()
    {
        Log.i(TAG, "sendSessionNeedGoogle:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_SESS_NEED_GOOGLE, "");
    }
    
    public static void logoutComplete(){
    	Log.i(TAG, "logoutComplete:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_LOGOUT_COM, "");
    }
   
    public static void loginComplete(long userId, String accessToken){
    	
    	Log.i(TAG, "getAffcode:"+LCMSDK.getAffcode());	
    	// Uses LCMUnitySDKActivity.instance as the context, so that instance must exist before a
    	// login completes; the value is cast to String.
    	String storeType = (String)Utils.loadAppInfo(LCMUnitySDKActivity.instance).get("storeType");
    	Log.i(TAG, "getStoreType:"+storeType);	
    	// Example: {"userID":"42","token":"abc","affcode":"x","storeType":"y"}. The payload is
    	// stored in a field rather than a local, so initSDK can deliver it later.
    	initMsg = "{"+"\"userID\":\""+userId+"\",\"token\":\""+accessToken+"\""+",\"affcode\":\""+LCMSDK.getAffcode()+"\""+",\"storeType\":\""+storeType+"\""+"}";
        Log.i(TAG, "loginComplete:userID="+userId);
        // 首次调用只记录登录信息，等 initSDK 时再发送给 Unity
        if(hasInit){
        	UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_LOGIN_COM, initMsg);
        }else{
        	hasInit = true;
        }
    }
    
    public static void loginFailure(String params){
    	Log.i(TAG, "loginFailure:"+params);
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_LOGIN_FAI, params);
    }
    
    
    public static void purchaseSuccess(String SKU, String orderID, String payType){
        // Example: SKU "gem1", orderID "7" and payType "p" give
        // {"SKU":"gem1","orderID":"7","payType":"p"}.
        String params ="{"+"\"SKU\":\""+SKU+"\",\"orderID\":\""+orderID+"\""+",\"payType\":\""+payType+"\""+"}";
    	Log.i(TAG, "purchaseSuccess:"+params);
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_PURCHASE_SUC, params);
    }
    /**
     * This and the next three purchase callbacks pass params to Unity unchanged, so their format
     * is set by whichever SDK caller supplies it.
     */
    public static void purchaseFailure(String params){
    	Log.i(TAG, "purchaseFailure:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_PURCHASE_FAI, params);
    }
    
    public static void purchaseOff(String params){
    	Log.i(TAG, "purchaseFailure:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_PURCHASE_OFF, params);
    }
    
    public static void purchaseIntercept(String params){
    	Log.i(TAG, "purchaseFailure:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_PURCHASE_INT, params);
    }
    
    public static void purchaseNeedGoogle(String params){
    	Log.i(TAG, "purchaseNeedGoogle:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_PURCHASE_NEED_GOOGLE, params);
    }
    
    public static void refreshMoneyNow(){
    	Log.i(TAG, "refreshMoneyNow:");
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_REFRESH_MON, "");
    }
    
    /**
     * Mirrors the flag logic in loginComplete: if a login already completed, its stored payload is
     * replayed to Unity under the loginComplete method name; otherwise it only marks Unity as
     * ready, so the next loginComplete sends directly.
     */
    public static void initSDK() {
        Log.i(TAG, "init:");
        if(hasInit){
        	UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_LOGIN_COM, initMsg);
        }else{
        	hasInit = true;
        }
       
    }

    public static void purchaseItem(String itemName, String extraData) {
    	Log.i(TAG, "purchase:"+itemName);
        // Runs on the calling thread, unlike login and QuitSDK, and depends on
        // LCMUnitySDKActivity.instance being set.
        LCMUnitySDKActivity.instance.purchase(itemName, extraData);
    }

    public static void logout(){
    	Log.i(TAG, "logout:");
    	LCMSDK.logout();
    }
    public static void login(){
        Log.i(TAG, "login:");
        // The SDK login is posted to the UI thread instead of running on the thread Unity called
        // from.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LCMSDK.login();
            }
        });
    }
    public static void QuitSDK(){
    	Log.i(TAG, "QuitSDK:");
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LCMSDK.quit();
            }
        });
    }
    public static void restart(){
    	Log.i(TAG, "restart:");
        // Performs the same LCMSDK.login call as login.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                LCMSDK.login();
            }
        });
    }

    public static void TapJoy(String params)
    {
    }

    public static void setMenuToolBarVisibility(String isVisibility){
    	Log.i(TAG, "setMenuToolBarVisibility:"+isVisibility);
    	// Only the exact string "TRUE" shows the bar; "true" or any other value hides it, and null
    	// throws NullPointerException.
    	if(isVisibility.equals("TRUE")){
    		activity.runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				LCMSDK.showMenubar(activity);
    			}
    		});
    	}else{
    		activity.runOnUiThread(new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				LCMSDK.hideMenubar(activity);
    			}
    		});
    	}
    }
    
    public static void setMenuyToolBarLocation(final int position){
    	Log.i(TAG, "setMenuyToolBarLocation:"+position);
    	activity.runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			// Passes position unchanged and shows the bar at that position, even if it was
    			// hidden.
    			LCMSDK.showMenubar(activity, position);
    		}
    	});
    }
    
    public static void setExtra(String uid, String ext){
    	Log.i(TAG, "setExtra:"+uid+"/ext:"+ext);
    	LCMSDK.setExtra(uid,ext);
    }
    
    public static int SharePhoto(String path)
    {
        return 0;
    }
    
    public static int isNowSandBox()
    {
    	Log.i(TAG, "isNowSandBox:");
        // Returns 0 when LCMSDK reports sandbox mode and 1 otherwise, so Unity must treat 0 as
        // sandbox.
        return LCMSDK.isSandbox() ? 0 : 1;
    }

    public static int isShowMoneyBtn()
    {
    	Log.i(TAG, "isShowMoneyBtn:"+LCMUnitySDKActivity.instance.isShowMoney);
        // Reads the activity field directly without refreshing it; Unity gets whatever value the
        // activity last stored.
        return LCMUnitySDKActivity.instance.isShowMoney;
    }

    public static int getBalance()
    {
    	Log.i(TAG, "getBalance:"+LCMUnitySDKActivity.instance.total_now);
    	// Returns the activity's stored total as is; refereshMoney below asks the activity to
    	// refresh its count.
    	return LCMUnitySDKActivity.instance.total_now;
    }

    public static void refereshMoney()
    {
    	Log.i(TAG, "refereshMoney:");
    	LCMUnitySDKActivity.instance.refreshCount();
    }
    
    public static void finishActivity()
    {
    	Log.i(TAG, "finishActivity:");
    	activity.finish();
    }

    public static void wechatShareImage(String params)
    {
    	Log.i(TAG, "wechatShareWebpage:"+params);
        // Each WeChat share marks the flag first, then hands Unity's raw JSON to WechatShare; the
        // outcome returns through wechatShareCallback.
        WechatShare.instance.isWechatShare = true;
        WechatShare.instance.shareImage(params);
    }

    public static void wechatShareText(String params)
    {
    	Log.i(TAG, "wechatShareText:"+params);
        WechatShare.instance.isWechatShare = true;
        WechatShare.instance.shareText(params);
    }
    
    public static void wechatShareWebpage(String params)
    {
    	Log.i(TAG, "wechatShareWebpage:"+params);
        WechatShare.instance.isWechatShare = true;
        WechatShare.instance.shareWebpage(params);
    }

    public static void wechatShareCallback(String params)
    {
        Log.i(TAG, "wechatShareCallback:"+params);
        // Receives either "not installed" or a decimal SDK response code from
        // WechatShare.doShareCallback and relays it to Unity.
        UnityPlayer.UnitySendMessage(kLCM_CALLBACK, kLCM_WECHAT_SHARE_CALLBACK, params);
    }
   
}
