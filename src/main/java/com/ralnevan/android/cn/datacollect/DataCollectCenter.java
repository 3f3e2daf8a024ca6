package com.ralnevan.android.cn.datacollect;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.HttpUtils;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the startup data of the login flow and sends it to the data-collection API.
 * <ul>
 * <li>getApiPerformance records how long the flow took since the previous record (the first one
 * since the process started): one record per answered login API.</li>
 * <li>getCommonInfo records the device and app info GlobalVAR holds, with the user id.</li>
 * <li>extractInfo gives everything recorded and not yet sent, as JSON text ("" when nothing).</li>
 * <li>sendDataInfo POSTs the encoded data as form field "data" to
 * &lt;web url&gt;/_data_collect_android on a background thread and answers the listener on the
 * main thread: onSuccess(body) for HTTP 200, onFail otherwise.</li>
 * <li>clearInfo forgets what was recorded; the callers call it once a send succeeded, so a failed
 * send keeps the data for the next one.</li>
 * </ul>
 */
public class DataCollectCenter {

	private static final String TAG = "DataCollectCenter";

	public static final String API_DATA_COLLECT = "/_data_collect_android";

	private static DataCollectCenter instance;

	private JSONArray commonInfo = new JSONArray();
	private JSONArray apiPerformance = new JSONArray();
	private long lastMark = -1;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private DataCollectCenter() {
	}

	public static synchronized DataCollectCenter getInstance() {
		if (instance == null) {
			instance = new DataCollectCenter();
		}
		return instance;
	}

	/**
	 * Records the time since the previous record, or since the process started for the first one.
	 */
	public synchronized void getApiPerformance() {
		long now = SystemClock.elapsedRealtime();
		if (lastMark < 0) {
			long start = Process.getStartElapsedRealtime();
			lastMark = (start > 0 && start <= now) ? start : now;
		}
		try {
			JSONObject record = new JSONObject();
			record.put("elapsed_ms", now - lastMark);
			record.put("time", System.currentTimeMillis());
			apiPerformance.put(record);
		} catch (JSONException e) {
			MLog.e(TAG, "api performance: " + e);
		}
		lastMark = now;
	}

	/**
	 * Records the device and app info of GlobalVAR and the current user id.
	 */
	public synchronized void getCommonInfo() {
		try {
			JSONObject info = new JSONObject();
			info.put("imsi", Utility.toParamStr(GlobalVAR.imsi));
			info.put("imei", Utility.toParamStr(GlobalVAR.imei));
			info.put("mac", Utility.toParamStr(GlobalVAR.mac));
			info.put("android_id", Utility.toParamStr(GlobalVAR.androidId));
			info.put("serialno", Utility.toParamStr(GlobalVAR.serialno));
			info.put("device_id", GlobalVAR.deviceId);
			info.put("devicename", Utility.toParamStr(GlobalVAR.deviceName));
			info.put("carrier", Utility.toParamStr(GlobalVAR.carrier));
			info.put("os", Utility.toParamStr(GlobalVAR.platformOs));
			info.put("osver", Utility.toParamStr(GlobalVAR.platformOsVersion));
			info.put("screen_width", GlobalVAR.screenWidth);
			info.put("screen_height", GlobalVAR.screenHeight);
			if (GlobalVAR.gameActivity != null) {
				info.put("netstate", Utility.getNetworkState(GlobalVAR.gameActivity));
			}
			info.put("aff_code", Utility.toParamStr(GlobalVAR.affcode));
			info.put("app_ver", Utility.toParamStr(GlobalVAR.appVersion));
			info.put("channel_id", Utility.toParamStr(GlobalVAR.channelid));
			info.put("sdk_ver", Utility.toParamStr(GlobalVAR.sdkVersion));
			info.put("game_id", Utility.toParamStr(GlobalVAR.gameId));
			info.put("user_id", Utility.toParamStr(GlobalVAR.userid));
			info.put("time", System.currentTimeMillis());
			commonInfo.put(info);
		} catch (JSONException e) {
			MLog.e(TAG, "common info: " + e);
		}
	}

	/**
	 * Everything recorded and not yet cleared, as {"common":[...],"api_performance":[...]};
	 * "" when nothing is recorded.
	 */
	public synchronized String extractInfo() {
		if (commonInfo.length() == 0 && apiPerformance.length() == 0) {
			return "";
		}
		try {
			JSONObject data = new JSONObject();
			data.put("common", commonInfo);
			data.put("api_performance", apiPerformance);
			return data.toString();
		} catch (JSONException e) {
			MLog.e(TAG, "extract info: " + e);
			return "";
		}
	}

	public synchronized void clearInfo() {
		commonInfo = new JSONArray();
		apiPerformance = new JSONArray();
	}

	/**
	 * POSTs data=&lt;data&gt; to the data-collection API; the listener is answered on the main
	 * thread.
	 */
	public void sendDataInfo(final String data, final HttpUtils.ResponseListener listener) {
		String baseUrl;
		try {
			baseUrl = ServerConfig.getInstance().getWebUrl();
		} catch (SDKException e) {
			baseUrl = GlobalVAR.API_SERVER;
		}
		if (baseUrl == null) {
			answerFail(listener, "no server url");
			return;
		}
		final String url = baseUrl + API_DATA_COLLECT;
		Thread sender = new Thread(new Runnable() {
			@Override
			public void run() {
				post(url, data, listener);
			}
		}, "DataCollectCenter");
		sender.setDaemon(true);
		sender.start();
	}

	private void post(String url, String data, HttpUtils.ResponseListener listener) {
		HttpURLConnection conn = null;
		try {
			MLog.d(TAG, "send data info to " + url);
			byte[] body = ("data=" + URLEncoder.encode(data == null ? "" : data, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setConnectTimeout(GlobalVAR.CONNECTION_TIMEOUT_SEC);
			conn.setReadTimeout(GlobalVAR.SO_TIMEOUT_SEC);
			conn.setInstanceFollowRedirects(false);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			if (GlobalVAR.userAgent != null) {
				conn.setRequestProperty("User-Agent", GlobalVAR.userAgent);
			}
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}

			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				answerSuccess(listener, HttpUtils.readAll(conn.getInputStream()));
			} else {
				answerFail(listener, "HTTP " + code);
			}
		} catch (IOException e) {
			MLog.e(TAG, "send data info failed: " + e);
			answerFail(listener, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void answerSuccess(final HttpUtils.ResponseListener listener, final String response) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onSuccess(response);
			}
		});
	}

	private void answerFail(final HttpUtils.ResponseListener listener, final String message) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onFail(message);
			}
		});
	}
}
