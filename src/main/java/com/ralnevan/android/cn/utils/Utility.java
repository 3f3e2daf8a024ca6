/*
 * Static helpers used across login and notification code: input checks and trimming, toasts and a
 * queued welcome notification, device and network identifiers, SMS sending, and hashing or
 * encoding through Encrypt. The token helpers share one file under the game activity's files
 * directory, built from GlobalVAR.TOKEN_PATH and TOKEN_FILE. writeToken and removeToken overwrite
 * that file, readToken parses it back into an Sso, and getToken reads through readToken.
 * getOldToken reads a separate file on external storage and copies a non-empty result into the
 * current file through writeToken. The three methods that touch the current token file are
 * synchronized on the class, so reads and writes made through them do not interleave.
 */
package com.ralnevan.android.cn.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.nativelogin.model.Sso;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.Encrypt;
import com.ralnevan.android.utils.MLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;

public final class  Utility {

	private static final String TAG = "Utility";

	/**
	 * Maps null to "" and trims anything else, so callers can concatenate the result without null
	 * checks; getMessageContent relies on this.
	 */
	public static String toParamStr(String param){
		return param == null ? "":param.trim();
	}

	/**
	 * True for null, for "" and for whitespace-only strings such as "  ".
	 */
	public static boolean isEmpty(String param){
		return (param == null || "".equals(param.trim()));
	}

	// Toast
	public static void toast(Context context, String msg){
		// Null or blank messages are dropped instead of showing an empty toast.
		if(msg == null || "".equals(msg.trim())){
			return;
		}

		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Shows the layout named "mbga_toast" from RalnevanResource as a long toast, centred at the
	 * top and offset 100 pixels down; no text is set here, so everything shown comes from that
	 * layout.
	 */
	public static void toastOldUser(Activity mActivity){
		View  mLayout = RalnevanResource.getInstance().getLayoutForView ("mbga_toast");
		Toast mToast  = new Toast(mActivity);
		
		mToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 100);
		mToast.setDuration(Toast.LENGTH_LONG);
		mToast.setView(mLayout);
		mToast.show();
	}
	
	public static void toastWelcome(Activity mActivity, String userName, boolean isSetup){
		// The environment is read from the "client_preferences" store under "XMP_ENV" and falls
		// back to "SANDBOX" when the key is absent.
		SharedPreferences sp = mActivity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		String env =sp.getString("XMP_ENV", "SANDBOX");
		RemoteNotificationPayload payload = new RemoteNotificationPayload();

		// SANDBOX and RESERVED0 append the modify-nickname prompt to the greeting, while
		// PRODUCTION uses the greeting alone; for any other value neither branch sets a message or
		// an id, yet the payload is still queued below.
		if(env.equals("SANDBOX") || env.equals("RESERVED0")){
			payload.setMessage(
			userName + 
			RalnevanResource.getInstance().getString("mbga_WeakAccount_toast") +
			RalnevanResource.getInstance().getString("mbga_WeakAccount_modifyNick"));
			payload.setId("_id");
		}else if(env.equals("PRODUCTION")){
			payload.setMessage(userName + RalnevanResource.getInstance().getString("mbga_WeakAccount_toast"));
			payload.setId("_id");
		}
		
		// The payload is queued only when GlobalVAR.nakedFlag is not "1"; offer runs before
		// scheduleView, so the payload is already in the queue when display is scheduled.
		if(!GlobalVAR.nakedFlag.equals("1")){
			NotifacationQueue.getInstance().offer(payload);
			NotifacationQueue.getInstance().scheduleView();
		}
	}

	// Token
	public synchronized static void writeToken(Sso sso){
		MLog.d(TAG, "wdp-- *****write Token");
		// Both a non-blank token and a non-blank user id are required; otherwise the method
		// returns and the existing file is left as it was.
		if(sso.getToken() == null || "".equals(sso.getToken().trim()) ||
				sso.getUserId() == null || "".equals(sso.getUserId().trim())){
			return;
		}

		try {
			// the token is kept in the app's own files, which other apps cannot read
			String sdPath = GlobalVAR.gameActivity.getFilesDir() + GlobalVAR.TOKEN_PATH ;
			// The write is gated on external storage reporting MEDIA_MOUNTED; when it does not,
			// nothing is written and no error is raised.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File tnPath = new File(sdPath);
				File tnFile = new File(sdPath + GlobalVAR.TOKEN_FILE);
				// The directory and the file are created on first use, and FileOutputStream then
				// truncates any earlier content, so the file holds only the latest Sso.
				if (!tnPath.exists()) {
					tnPath.mkdirs();
				}
				if (!tnFile.exists()) {
					tnFile.createNewFile();
				}

				OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(tnFile));
				try {
					// readToken joins the file's lines without separators before calling
					// Sso.initialSso, so the text that toString writes must still parse once its
					// line breaks are removed.
					outputStream.write(sso.toString());
				} finally {
					outputStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized static void removeToken(){
		MLog.d(TAG, "Gobby-- *****remove Token:");

		// Removal does not delete the file. It overwrites the file with this placeholder Sso,
		// using the same path and mount check as writeToken, so a later readToken still finds a
		// file and parses the placeholder.
		Sso sso = new Sso("deleted", "0000", "0000");

		try {
			// the token is kept in the app's own files, which other apps cannot read
			String sdPath = GlobalVAR.gameActivity.getFilesDir() + GlobalVAR.TOKEN_PATH ;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File tnPath = new File(sdPath);
				File tnFile = new File(sdPath + GlobalVAR.TOKEN_FILE);
				if (!tnPath.exists()) {
					tnPath.mkdirs();
				}
				if (!tnFile.exists()) {
					tnFile.createNewFile();
				}

				OutputStreamWriter outputStream = new OutputStreamWriter(new FileOutputStream(tnFile));
				try {
					outputStream.write(sso.toString());
				} finally {
					outputStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the file is missing or reading fails. When the file is empty or external
	 * storage is not mounted, str stays empty, initialSso is skipped and a default-constructed Sso
	 * is returned instead.
	 */
	public synchronized static Sso readToken(){
		Sso sso = null;
		BufferedReader br = null;
		InputStreamReader inputStream = null;
		StringBuffer str = new StringBuffer();

		try {
			String sdPath = GlobalVAR.gameActivity.getFilesDir() + GlobalVAR.TOKEN_PATH ;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File tnFile = new File(sdPath + GlobalVAR.TOKEN_FILE);
				if (!tnFile.exists()) {
					return sso;
				}

				inputStream = new InputStreamReader(new FileInputStream(tnFile));
				br = new BufferedReader(inputStream);
				try {
					String line = null;
					// readLine strips line terminators, so a file holding "a\nb" yields "ab".
					while ((line = br.readLine()) != null) {
						str.append(line);
					}
				} finally {
					// Closing the InputStreamReader also closes the FileInputStream beneath it;
					// the BufferedReader only wraps it.
					inputStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return sso;
		}

		sso = new Sso();
		if (str != null && !"".equals(str.toString().trim())) {
			sso.initialSso(str.toString().trim());
		}
		MLog.d(TAG, "wdp-- *****Read Token");

		return sso;
	}
	/**
	 * An empty string stands for both a missing Sso and a null token, so callers need only one
	 * emptiness check.
	 */
	public static String getToken(){
		Sso sso=readToken();
		if(sso==null || sso.getToken() == null){
			return "";
		}else{
			return sso.getToken();
		}
	}
	
	/**
	 * Unlike readToken, this builds its path from the external storage root and OLD_TOKEN_FILE,
	 * and it returns null when that file is absent or unreadable.
	 */
	public static String getOldToken(){
		Sso sso=null;
		BufferedReader br = null;
		InputStreamReader inputStream = null;
		StringBuffer str = new StringBuffer();

		try {
			String sdPath = Environment.getExternalStorageDirectory() + GlobalVAR.TOKEN_PATH ;
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File tnFile = new File(sdPath + GlobalVAR.OLD_TOKEN_FILE);
				if (!tnFile.exists()) {
					return null;
				}

				inputStream = new InputStreamReader(new FileInputStream(tnFile));
				br = new BufferedReader(inputStream);
				try {
					String line = null;
					while ((line = br.readLine()) != null) {
						str.append(line);
					}
				} finally {
					inputStream.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		sso = new Sso();
		if (str != null && !"".equals(str.toString().trim())) {
			sso.initialSso(str.toString().trim());
			// A non-empty old token is copied into the current token file; writeToken still skips
			// the write if the parsed token or user id is blank.
			writeToken(sso);
		}
		MLog.d(TAG, "Gobby-- *****Read old Token");

		// When the old file is empty or storage is unmounted, this returns the token of a freshly
		// constructed Sso rather than null.
		return sso.getToken();
	}

	// IMEI
	public static String getIMEI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// The platform returns null when no device id is available, and that is turned into "" for
		// the caller.
		if (deviceId == null) {
			deviceId = "";
		}
		return deviceId;
	}

	// IMSI
	public static String getIMSI(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsiId = tm.getSubscriberId();
		// A null subscriber id is likewise turned into "".
		if (imsiId == null) {
			imsiId = "";
		}
		return imsiId;
	}

	// Serial Number
	public static String getSerialNo(Context context) {
		String serialnum = "";
		try{
			// SystemProperties is a hidden platform class and is reached through reflection.
			// get(key, default) yields "unknown" when ro.serialno is unset, while any reflection
			// failure leaves the result as "".
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			Method getProperty = systemPropertiesClass.getMethod("get", new Class<?>[] {String.class, String.class});
			// The property getter is static and ignores its receiver, so passing the Class object
			// is accepted.
			serialnum = (String)getProperty.invoke(systemPropertiesClass, new Object[] {"ro.serialno", "unknown"});
		} catch (Exception ignored) {}
		return serialnum;
	}

	// AndroidId
	public static String getAndroidId(Context context) {
		String androidId = "";
		try{
			// Any exception from the resolver lookup yields "" instead of propagating.
			androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
		} catch (Exception ignored) {}
		return androidId;
	}

	// MAC
	public static String getMac(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wm.getConnectionInfo().getMacAddress();
		if (macAddress != null) {
			// Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; a null address
			// becomes "".
			return macAddress.replace(":", "");
		} else {
			return "";
		}
	}

	// Network State
	public static String getNetworkState(Context context) {
		String networkState = "Unknown";
		ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMan != null) { 
			//检查网络状态
			if (conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
				NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
				if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
					return "WIFI";
				}
			}

			// Errors from the mobile lookup are swallowed. "Unknown" is returned then, when
			// neither network is up, and when no ConnectivityManager is available.
			try {
				if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
					NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
					if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) { 
						return "Mobile";
					}
				} 
			} catch (Exception e) {}
		}

		return networkState;
	}
	
	// Os version
	public static String getPlatformOsVersion(){
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getPlatformOs() {
		return "Android";
	}
	
	public static int getDeviceId(){
		return 0x10;
	}

	public static String getDeviceName() {
		return android.os.Build.MODEL;
	}

	// Phone Carrier
	public static String getCarrier(Context context){
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = manager.getNetworkOperatorName();
		// An empty operator name is reported as "unknown".
		if(carrier.length()==0){
			carrier = "unknown";
		}
		return carrier;
	}

	// Send SMS
	public static void sendSMS(Context context, String phoneNO, String message){
		String SENT			= "SMS_SENT";
		String DELIVERED	= "SMS_DELIVERED";

		// Both PendingIntents use request code 0, flags 0 and the plain actions SMS_SENT and
		// SMS_DELIVERED, so the send and delivery results arrive as broadcasts to whatever
		// receivers are registered for those actions.
		PendingIntent sentPI			= PendingIntent.getBroadcast(context, 0, new Intent(SENT), 0);
		PendingIntent deliveredPI		= PendingIntent.getBroadcast(context, 0, new Intent(DELIVERED), 0);
		
		SmsManager smsManager = SmsManager.getDefault();
		try{
			// SmsManager throws IllegalArgumentException for an empty number or message. It is
			// swallowed here, so the caller gets no indication that the text was not sent.
			smsManager.sendTextMessage(phoneNO, null, message, sentPI, deliveredPI);
		}catch (IllegalArgumentException e){
		}
	}

	public static String getMessageContent(String imsi,String imei){
		// For example, a null imsi and an imei of " 123 " become "imsi=&imei=123" before encoding;
		// every '=' in the encoded result, such as padding, then becomes ';'.
		String messageContent = "imsi=";
		messageContent += Utility.toParamStr(imsi);
		messageContent += "&imei=";
		messageContent += Utility.toParamStr(imei);
		return Utility.buildBase64(messageContent).replace('=',';');
	}

	public static String buildMD5(String text){
		String md5Str = Encrypt.getInstance().encryptMD5(text);
		// Keeps the first 16 characters of the MD5 string from Encrypt; a null result or one
		// shorter than 16 characters yields "".
		if(md5Str == null || md5Str.length() < 16 ){
			return "";
		} else {
			return md5Str.substring(0,16);
		}
	}

	public static boolean isUserName(String param){
		if(param == null || "".equals(param.trim())){
			return false;
		}

		// The value is trimmed first and then accepted either as an 11-character value that
		// RegExpValidator.IsNumber accepts, e.g. "12345678901", or as an address that isEmail
		// accepts.
		param = param.trim();
		return (RegExpValidator.IsNumber(param) && param.length() == 11) || RegExpValidator.isEmail(param);
	}

	/**
	 * Any non-blank string is a valid nickname; no length or character rules apply.
	 */
	public static boolean isNickName(String param){
		if(param == null || "".equals(param.trim())){
			return false;
		}else{
			return true;
		}
	}

	public static boolean isPassword(String param){
		// The 6 to 20 bound is checked on the untrimmed length, so spaces count: "abc12" fails at
		// 5 characters, while "  abc1" passes at 6.
		if(param == null || "".equals(param.trim()) || param.length() < 6 || param.length() > 20){
			return false;
		}else{
			return true;
		}
	}
	
	public static String buildBase64(String text){
		return Encrypt.getInstance().encryptBase64(text);
	}
}
