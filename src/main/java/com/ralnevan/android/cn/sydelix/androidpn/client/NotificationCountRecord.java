/*
 * Reports push-notification events and an install referrer to statistic endpoints through one-way
 * HTTP GETs. Each of the four event methods adds a URL-encoded notification id to its fixed
 * endpoint and passes the URL to requestUrl. requestUrl builds a fresh client, sends the request
 * with the app's user agent, logs the status and shuts the client down. Every failure is
 * swallowed, so callers get no result. The request blocks the calling thread, which is why
 * NotificationReceiver runs it on a worker thread.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.http.RalnevanHttpClient;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class NotificationCountRecord {

    private static final String NOTIFICATION_RECEIVED = "http://platform.example/_statistic?_action=pn_received&pn_id=";
    private static final String NOTIFICATION_CENTER_NOTIFIED = "http://platform.example/_statistic?_action=pn_notified&pn_id=";
    private static final String NOTIFICATION_BAR_SHOWED = "http://platform.example/_statistic?_action=pn_showed&pn_id=";
    private static final String NOTIFICATION_BAR_CLICKED = "http://platform.example/_statistic?_action=pn_clicked&pn_id=";
    private static final String INSTALL_REFERRER_TC = "/_send_rc?user_id=";
    private static final String TAG = "NotificationCountRecord";
    private static final String USER_AGENT_HEADER = "User-Agent";

    public static void requestNotificationReceived(String pn_id) {
        try {
            // URLEncoder writes spaces as '+', and those are swapped for "%20". A literal '+' in
            // the id was already encoded as "%2B", so it is not affected.
            String url = NOTIFICATION_RECEIVED + URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    public static void requestNotificationCenterNotified(String pn_id) {
        try {
            String url = NOTIFICATION_CENTER_NOTIFIED + URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    public static void requestNotificationBarShowed(String pn_id) {
        try {
            String url = NOTIFICATION_BAR_SHOWED + URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    public static void requestNotificationBarClicked(String pn_id) {
        try {
            String url = NOTIFICATION_BAR_CLICKED + URLEncoder.encode(pn_id, "UTF-8").replaceAll("\\+", "%20");
            requestUrl(url);
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
    }

    public static void requestInstallReferrer_tc(String subdomain, String referrer, String uid, String str_first5,
            String str_md5) {
        String url = subdomain + INSTALL_REFERRER_TC + uid + "&str=" + str_first5 + "&sig=" + str_md5 + "&SP_SDK_INSTALL_REFERRER="
                + referrer;
        MLog.d(TAG, url);
        requestUrl(url);
    }

    /**
     * A 302 response is accepted without any log; any other status is only logged. IOExceptions,
     * including those rethrown by executeHttpRequest, end the call without notice. The finally
     * block shuts down this call's own connection manager in every case.
     */
    private static void requestUrl(String url) {
        HttpGet httpGet = new HttpGet(url);
        httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);

        DefaultHttpClient mHttpClient = RalnevanHttpClient.createHttpClient();
        HttpResponse httpResponse;
        try {
            httpResponse = executeHttpRequest(mHttpClient, httpGet);
            MLog.d(TAG, "Zeno-- executed HttpsGet for: " + httpGet.getURI().toString());
            switch(httpResponse.getStatusLine().getStatusCode()){
                case HttpStatus.SC_MOVED_TEMPORARILY:
                    break;
                default:
                    MLog.d(TAG, "Zeno-- Default case for status code reached: "+httpResponse.getStatusLine().toString());
            }
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } finally {
            mHttpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Closes expired pooled connections before executing. On an I/O failure it aborts the request
     * so its connection is released, then rethrows for requestUrl to handle.
     */
    private static HttpResponse executeHttpRequest(DefaultHttpClient mHttpClient, HttpRequestBase httpRequest) throws IOException {
        MLog.d(TAG, "executing HttpRequest for: " + httpRequest.getURI().toString());
        try {
            mHttpClient.getConnectionManager().closeExpiredConnections();
            return mHttpClient.execute(httpRequest);
        } catch (IOException e) {
            httpRequest.abort();
            throw e;
        }
    }
}
