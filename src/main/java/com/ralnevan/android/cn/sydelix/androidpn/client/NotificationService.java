/*
 * Runs a background thread that polls a push server over HTTPS and turns each returned message
 * into an intent for NotificationReceiver. Before each poll, the thread posts ACTIVE_STATUS,
 * NETWORK_STATUS and COOKIE_STATUS to mHandler. The handler reads the foreground state,
 * connectivity and login cookie on the main thread and raises a read flag for each. The poll
 * thread waits for all three flags, or about six seconds. Received messages go back through
 * mHandler as RECEIVE_MESSAGE, so delivery also happens on the main thread. The server's timeout
 * field sets the poll interval, and a timeout of -1 stops the service.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {

    public static final String TAG = "PullService";
    private static final String USER_AGENT_HEADER = "User-Agent";
    /**
     * Static, so every instance shares it. The poll loop runs only while it is true. onDestroy
     * clears it, so an interrupted thread exits instead of restarting the service.
     */
    public static volatile boolean isAvailable = true;

    private NotifiThread mPollingThread;
    /**
     * Poll interval in milliseconds. It stays at 600,000 (ten minutes) until the server sends a
     * positive timeout. Only the poll thread reads and writes it.
     */
    private long interval = 600 * 1000;
    /**
     * 100 * 6 * 10000 = 6,000,000 ms, which is 100 minutes. This is the wait after a poll that
     * produced no message list.
     */
    private long TIMEOUT = 100 * 6 * 10000;

    private String appid = null;
    /**
     * Set by the ACTIVE_STATUS case: 1 when an activity is current and the root activity is not
     * paused, otherwise 0. It is sent to the server as the active parameter.
     */
    private int active = 1;
    /**
     * Holds the last non-empty login cookie. An empty lookup keeps the previous value, and polling
     * is skipped while this is null or empty.
     */
    private String loginCookie = null;

    public static final int RECEIVE_MESSAGE = 1;
    public static final int ACTIVE_STATUS = 2;
    public static final int NETWORK_STATUS = 3;
    public static final int COOKIE_STATUS = 4;
    public static final int STOP_SERVICE = 5;
    /**
     * All in milliseconds: MESSAGE_INTERVAL is the pause after each delivered message,
     * DEFAULT_INTERVAL the shortest pause between polls, and FIRST_INTERVAL the delay before the
     * first poll.
     */
    public static final int MESSAGE_INTERVAL = 5 * 1000;
    public static final int DEFAULT_INTERVAL = 10 * 1000;
    public static final int FIRST_INTERVAL = 8 * 1000;

    public static final String COOKIE_LOGIN_KEY = "SP_LOGIN";
    public static final String NOTIFICATION_MESSAGE = "notificationMessage";
    public static final String PUSH_SERVER_PATH = "/_push_polling";
    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.3.3; en-in; Push) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    /**
     * Handshake flags. The poll thread clears them, and each handler case sets its own flag after
     * storing its value. A set flag therefore means that value was refreshed for this round.
     */
    private volatile boolean readNetwork = false;
    private volatile boolean readActive = false;
    private volatile boolean readCookie = false;
    /**
     * True from creation until the first onStartCommand, and set again by onDestroy. This lets
     * onCreate start the thread while the onStartCommand that directly follows creation does not
     * start a second one.
     */
    private boolean isOnCreate = true;

    /**
     * Written by the handler on the main thread and read by the poll thread.
     */
    private volatile boolean isNetworkActive = true;

    /**
     * Counts the device as online whenever an active network exists; whether that network is
     * connected is not checked.
     */
    private void checkNetworkInfoActive() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            isNetworkActive = true;
        } else {
            isNetworkActive = false;
        }
    }

    /**
     * Built on the main thread that constructs the service, so every case below runs there. The
     * poll thread gets these values only through this handler.
     */
    public Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case RECEIVE_MESSAGE:
                    Bundle b = msg.getData();
                    Intent intent = new Intent();
                    intent.putExtras(b);
                    // The poll thread's bundle becomes the intent's extras, so
                    // NotificationReceiver finds NOTIFICATION_ID and NOTIFICATION_MESSAGE there.
                    NotificationReceiver.onReceive(NotificationService.this, intent);
                    break;
                case ACTIVE_STATUS:
                    msg.getData();
                    if (ActivityStorage.getInstance().getCurrent() != null && !Ralnevan.isRootActivityPaused()) {
                        active = 1;
                    } else {
                        active = 0;
                    }
                    readActive = true;
                    break;
                case NETWORK_STATUS:
                    checkNetworkInfoActive();
                    readNetwork = true;
                    break;
                case COOKIE_STATUS:
                    String cookieString = PushUtility.getLoginCookie(NotificationService.this);
                    if (!TextUtils.isEmpty(cookieString)) {
                        loginCookie = cookieString;
                    }
                    readCookie = true;
                    break;
                case STOP_SERVICE:
                    // Stopping the service leads to onDestroy, which clears isAvailable and
                    // interrupts the poll thread.
                    NotificationService.stopService(NotificationService.this);            
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns null, so clients cannot bind; the service is used through start and stop intents.
     */
    public IBinder onBind(Intent intent) {
        MLog.d(TAG, "Zeno-- onBind");
        return null;
    }

    public void onCreate() {
        MLog.d(TAG, "Zeno-- onCreate");
        appid = PushUtility.getNotificationAppId(this);
        // Starts a thread only when none is alive; see isOnCreate for how this pairs with
        // onStartCommand.
        if ((mPollingThread == null || !mPollingThread.isAlive()) && isOnCreate) {
            isAvailable = true;
            mPollingThread = new NotifiThread(mHandler);
            mPollingThread.start();
        }
    }

    public void onDestroy() {
        // Cleanup runs only while the thread is alive. A finished thread leaves isAvailable and
        // isOnCreate unchanged.
        if (mPollingThread != null && mPollingThread.isAlive()) {
            isAvailable = false;
            mPollingThread.interrupt();
            mPollingThread = null;
            isOnCreate = true;
        }
    }

    public static void startService(Context context) {
        MLog.d(TAG, "Zeno-- startAction");
        Intent intent = new Intent();
        intent.setClass(context, NotificationService.class);
        context.startService(intent);
    }

    public static void restartService(Context context) {
        stopService(context);
        startService(context);
    }

    public static void stopService(Context context) {
        MLog.d(TAG, "Zeno-- stopAction");
        Intent intent = new Intent();
        intent.setClass(context, NotificationService.class);
        context.stopService(intent);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        MLog.d(TAG, "Zeno-- onStartCommand");
        appid = PushUtility.getNotificationAppId(this);
        // On start commands after the first one, a missing or finished thread is replaced.
        if ((mPollingThread == null || !mPollingThread.isAlive()) && !isOnCreate) {
            isAvailable = true;
            mPollingThread = new NotifiThread(mHandler);
            mPollingThread.start();
        }

        if (isOnCreate) {
            isOnCreate = false;
        }

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    /**
     * @Description: 与服务端交互的线程
     */
    class NotifiThread extends Thread {

        Handler handler = null;

        public NotifiThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            MLog.d(TAG, "Zeno-- NotifiThread--run");
            boolean isFirstLaunch = true;
            while (isAvailable) {
                List<String> result;
                try {
                    if (isFirstLaunch) {
                        Thread.sleep(FIRST_INTERVAL);
                        isFirstLaunch = false;
                    }

                    readNetwork = false;
                    readActive = false;
                    readCookie = false;

                    sendMessage(ACTIVE_STATUS, null);
                    sendMessage(NETWORK_STATUS, null);
                    sendMessage(COOKIE_STATUS, null);

                    // Waits for the three handler replies in 100 ms steps. After the 60th sleep,
                    // count reaches 61 and the loop gives up, about 6 seconds in, and the poll
                    // then uses whatever values are current.
                    int count = 0;
                    while (true) {
                        count++;
                        if (readNetwork && readActive && readCookie) {
                            break;
                        } else if (count > 60) {
                            break;
                        }
                        Thread.sleep(100);
                    }

                    MLog.d(TAG, "NotifiThread--active:" + active);
                    MLog.d(TAG, "NotifiThread--readNetwork:" + readNetwork + " readActive:" + readActive + " readCookie:" + readCookie);
                    MLog.d(TAG, "NotifiThread--isNetworkActive:" + isNetworkActive);
                    // A null result means no poll was made or it failed; the thread then waits
                    // TIMEOUT.
                    String msgList = checkNotificationFromServer();
                    if (msgList != null) {
                        // Each entry is a JSON object whose msg string is one message. A parse
                        // error keeps the entries read before it.
                        result = new ArrayList<String>();

                        try {
                            JSONArray arry = new JSONArray(msgList);
                            for (int index = 0; index < arry.length(); index++) {
                                JSONObject unit = arry.getJSONObject(index);
                                result.add(unit.getString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (result != null) {
                            for (int i = 0; i < result.size(); i++) {
                                String message = result.get(i);
                                if (!TextUtils.isEmpty(message)) {
                                    try {
                                        Bundle b = new Bundle();

                                        JSONObject jsonObject = new JSONObject(message);

                                        // remote defaults to 0 when absent. For remote 1, only the
                                        // payload text is forwarded as NOTIFICATION_MESSAGE. For
                                        // remote 0, the whole JSON object is forwarded. Any other
                                        // value skips the message and, through continue, also
                                        // skips the MESSAGE_INTERVAL pause.
                                        int remote = 0;
                                        if (jsonObject.has("remote")) {
                                            remote = jsonObject.getInt("remote");
                                        }

                                        if (remote == 1) {
                                            /* 服务器声明为透传消息，格式为IOS格式 */
                                            if (jsonObject.has("senderId")) {
                                                String senderId = jsonObject.optString("senderId");
                                                b.putString("NOTIFICATION_ID", senderId);
                                            }
                                            if (jsonObject.has("payload")) {
                                                String payload = jsonObject.optString("payload");
                                                b.putString("NOTIFICATION_MESSAGE", payload);
                                            }
                                        } else if (remote == 0) {
                                            /* 服务器正常推送的消息，将消息整体传输 */
                                            if (jsonObject.has("senderId")) {
                                                String senderId = jsonObject.optString("senderId");
                                                b.putString("NOTIFICATION_ID", senderId);
                                            }
                                            b.putString("NOTIFICATION_MESSAGE", jsonObject.toString());
                                        } else {
                                            /* do nothing */
                                            continue;
                                        }

                                        sendMessage(RECEIVE_MESSAGE, b);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Empty messages and messages that fail JSON parsing still reach
                                // this pause.
                                Thread.sleep(MESSAGE_INTERVAL); // 发下一条消息时间隔一下
                            }
                        }

                        MLog.d(TAG, "NotifiThread--run--interval:" + interval);
                        // The message pause is taken off the interval, but the wait never drops
                        // below DEFAULT_INTERVAL. The default 600,000 gives 595,000 ms. A server
                        // timeout of 12 gives 12,000 − 5,000 = 7,000, so 10,000 ms is used
                        // instead.
                        if ((interval - MESSAGE_INTERVAL) > DEFAULT_INTERVAL) {
                            Thread.sleep(interval - MESSAGE_INTERVAL);
                        } else {
                            Thread.sleep(DEFAULT_INTERVAL);
                        }
                    } else {
                        MLog.d(TAG, "return");
                        Thread.sleep(TIMEOUT);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // After an interrupt the service is started again unless it was stopped
                    // (isAvailable cleared); the loop goes on only if isAvailable is still true.
                    if (isAvailable) startService(getApplicationContext());
                }
            }
        }

        /**
         * Posts to the service's mHandler rather than to the handler field; Message.obtain takes
         * messages from the shared pool.
         */
        private void sendMessage(int message, Bundle b) {
            Message msg = Message.obtain();
            msg.what = message;
            if (b != null) msg.setData(b);
            mHandler.sendMessage(msg);
        }

        /**
         * Polls only when the device is online and both appid and loginCookie are non-empty. It
         * returns null when it skips the poll, on a non-200 status, or when the body is not JSON
         * or lacks timeout or msglist.
         */
        public String checkNotificationFromServer() {
            /* 服务器应返回json格式的数据，包含timeout和msglist */

            String msgList = null;
            if (isNetworkActive && !TextUtils.isEmpty(appid) && !TextUtils.isEmpty(loginCookie)) {
                StringBuilder url = new StringBuilder();
                // Query values pass through Uri.encode. The scheme, host and path are inserted in
                // front once the domain is known.
                url.append("active=");
                url.append(String.valueOf(active));
                url.append("&app_id=");
                url.append(Uri.encode(appid));
                url.append("&sp_login=");
                url.append(Uri.encode(loginCookie));
                // A non-empty GlobalVAR.COOKIE_DOMAIN is stored for later use. When it is empty,
                // the stored domain is used, so polling can continue after the global is unset.
                String cookieDomain = GlobalVAR.COOKIE_DOMAIN;
                if (TextUtils.isEmpty(cookieDomain)) {
                    cookieDomain = PushUtility.getPollDomainPreference(NotificationService.this);
                }else {
                    PushUtility.savePollDomainPreference(NotificationService.this, cookieDomain);
                }
                url.insert(0, "https://poll." + cookieDomain + PUSH_SERVER_PATH + "?");
                HttpGet getMethod = new HttpGet(url.toString());
                // The logged URL leaves out the query, so the login cookie does not reach the log.
                MLog.d(TAG, "Zeno-- checkNotificationFromServer--url:" + "https://poll." + cookieDomain + PUSH_SERVER_PATH);
                getMethod.setHeader(USER_AGENT_HEADER, DEFAULT_USER_AGENT);
                // A new client is made for each poll and shut down in the finally block whatever
                // the outcome.
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse response;
                try {
                    response = httpClient.execute(getMethod);
                    if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                        final String strResult = EntityUtils.toString(response.getEntity(), "utf-8");
                        MLog.d(TAG, "Zeno-- push response:" + strResult);

                        JSONObject jsonObject = new JSONObject(strResult);

                        int timeout = jsonObject.getInt("timeout");
                        MLog.d(TAG, "Zeno-- checkNotificationFromServer--timeout:" + timeout);
                        // -1 asks the handler to stop the service. A positive timeout becomes the
                        // interval in milliseconds, for example 30 becomes 30,000. Zero and other
                        // negatives keep the current interval. msglist is still read after -1.
                        if (timeout == -1) {
                            Message msg = Message.obtain();
                            msg.what = STOP_SERVICE;
                            mHandler.sendMessage(msg);
                        } else if (timeout > 0) {
                            interval = timeout * 1000;
                        }
                        // msglist is read as text here and parsed as a JSON array in run.
                        msgList = jsonObject.getString("msglist");
                    } else {
                        MLog.d(TAG, "Zeno-- checkNotificationFromServer--failed code:" + response.getStatusLine().getStatusCode());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }

                MLog.d(TAG, "Zeno-- checkNotificationFromServer--msgList:" + msgList);
            }

            return msgList;
        }
    };

}
