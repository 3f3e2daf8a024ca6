/*
 * Keeps one process-wide Volley request queue that sends its requests through an Apache
 * DefaultHttpClient, and prepares each request before queuing it. The onRunHttp overloads set a
 * User-Agent, write the SDK's own cookies (game id, versions, affiliate code and an optional
 * native-pay flag) from GlobalVAR into the WebView CookieManager, then read the cookie string back
 * as the Cookie header. saveCookie works the other way, copying cookies the HTTP client has
 * collected into the CookieManager and syncing them. The two client factories share
 * createHttpParams and both turn off automatic redirects.
 */
package com.ralnevan.android.cn.nativelogin.http;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.Volley;
import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VolleyManager {
    private static final String TAG = "VolleyManager";

    private static final String USER_AGENT_HEADER = "User-Agent";

    private static final int RATE = 8;

    /**
     * This is the client inside the queue's HttpClientStack, so its cookie store fills from queued
     * responses, and saveCookie reads that store.
     */
    private DefaultHttpClient mHttpClient;
    private RequestQueue mRequestQueue;
    /**
     * Built on the first getInstance call and reused afterwards.
     */
    private static VolleyManager instance;

    private VolleyManager(Context context) {
        mHttpClient = createHttpClient();
        // Handing Volley an HttpClientStack makes every queued request go through mHttpClient
        // instead of Volley's default network stack.
        mRequestQueue = Volley.newRequestQueue(context, new HttpClientStack(
                mHttpClient));
        final ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        final int maxMemory = activityManager.getMemoryClass() / RATE;
        MLog.i(TAG, "VolleyManager初始化完成");
    }

    /**
     * Only the Context from the first call is used; once the instance exists, later arguments are
     * ignored.
     */
    public static VolleyManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {

        return mRequestQueue;
    }

    public void onRunHttp(MbgJsonRequest<?> request) {
        request.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
        CookieManager cookieManager;
        try {
            cookieManager = CookieManager.getInstance();
            // setupCookie runs before getCookie, so the string read back already holds the SDK
            // cookies just written, together with any others stored for that domain.
            setupCookie(cookieManager);
            String cookieStr = cookieManager
                    .getCookie(GlobalVAR.COOKIE_DOMAIN);
            MLog.d(TAG, "response--doHttpsGet url: " + request.getUrl());
            // Logs only whether a cookie string exists, never its contents.
            MLog.i(TAG, "response--cookieStr set:" + (cookieStr != null));
            // getCookie returns all pairs joined as "name=value; name2=value2", which is the form
            // a Cookie header expects.
            request.setHeader("Cookie", cookieStr);
            getRequestQueue().add(request);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new IllegalArgumentException(
                    "Unable to encode http parameters.");
        }
    }

    /**
     * Same steps as the JSON overload, for string requests.
     */
    public void onRunHttp(MbgStringRequest request) {
        request.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
        CookieManager cookieManager;
        try {
            cookieManager = CookieManager.getInstance();
            setupCookie(cookieManager);
            String cookieStr = cookieManager
                    .getCookie(GlobalVAR.COOKIE_DOMAIN);
            MLog.d(TAG, "response--doHttpsGet url: " + request.getUrl());
            MLog.i(TAG, "response--cookieStr set:" + (cookieStr != null));
            request.setHeader("Cookie", cookieStr);
            getRequestQueue().add(request);
        } catch (Exception e1) {
            e1.printStackTrace();
            throw new IllegalArgumentException(
                    "Unable to encode http parameters.");
        }
    }

    /**
     * Builds the client that the singleton uses. An empty keystore of the platform default type
     * goes to SSLSocketFactoryEx for https on port 443, while plain sockets serve http on port 80.
     * The thread-safe connection manager lets Volley's several network dispatcher threads share
     * the one client.
     */
    public static final DefaultHttpClient createHttpClient() {
        final SchemeRegistry supportedSchemes = new SchemeRegistry();

        KeyStore trustStore = null;
        try {
            trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try {
                // Loading with a null stream initialises the keystore as empty; a KeyStore cannot
                // be used until load has been called.
                trustStore.load(null, null);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        SSLSocketFactory sf = null;
        try {
            sf = new SSLSocketFactoryEx(trustStore);
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        final SocketFactory plainSf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", plainSf, 80));
        supportedSchemes.register(new Scheme("https", sf, 443));

        final HttpParams httpParams = createHttpParams();
        // With redirects off, 3xx responses reach the caller instead of being followed.
        HttpClientParams.setRedirecting(httpParams, false);
        final ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                httpParams, supportedSchemes);
        return new DefaultHttpClient(ccm, httpParams);
    }

    public static final DefaultHttpClient createHttpsClient() {
        final HostnameVerifier hostnameVerifier = //
        SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

        SchemeRegistry registry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory
                .setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
        registry.register(new Scheme("https", socketFactory, 443));
        registry.register(new Scheme("http", socketFactory, 80));
        final HttpParams httpParams = createHttpParams();
        HttpClientParams.setRedirecting(httpParams, false);
        ClientConnectionManager mgr = new ThreadSafeClientConnManager(
                httpParams, registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpParams);

        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        return httpClient;
    }

    /**
     * Shared settings for both clients. Turning off stale checking saves a check on each request,
     * but a dead pooled connection then shows up as an IOException. Timeouts come from GlobalVAR,
     * and the socket buffer is 8192 bytes.
     */
    private final static HttpParams createHttpParams() {
        final HttpParams params = new BasicHttpParams();

        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, GlobalVAR.CONNECTION_TIMEOUT_SEC);
        HttpConnectionParams.setSoTimeout(params, GlobalVAR.SO_TIMEOUT_SEC);
        HttpConnectionParams.setSocketBufferSize(params, 8192);

        return params;
    }

    /**
     * Queues the request as it is, without the User-Agent or cookie header that onRunHttp adds.
     */
    public void addRequest(Request<?> request) {
        getRequestQueue().add(request);
    }

    /**
     * Each cookie is written as a bare name=value pair, so domain, path and expiry from the
     * response are dropped. CookieSyncManager.createInstance must have run earlier in the process,
     * or getInstance at the end throws IllegalStateException; sync runs even when there are no
     * cookies.
     */
    public void saveCookie() {
        List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
        CookieManager cookieManager = CookieManager.getInstance();

        if (!cookies.isEmpty()) {
            // Collects names only; for example, cookies A and B are logged as "A;B;".
            String cookieStr = "";
            for (int i = 0; i < cookies.size(); i++) {
                Cookie cookie = cookies.get(i);
                if (cookie != null) {
                    cookieManager.setCookie(GlobalVAR.COOKIE_DOMAIN,
                            cookie.getName() + "=" + cookie.getValue());
                    // Build.VERSION.SDK is a string, so it is parsed to compare with the API level
                    // 14 constant; older devices only get the COOKIE_DOMAIN copy.
                    if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        cookieManager
                                .setCookie(
                                        GlobalVAR.API_SSL_SERVER,
                                        cookie.getName() + "="
                                                + cookie.getValue());
                    }
                    // only cookie names are logged, values stay out of the log
                    cookieStr += cookie.getName();
                    cookieStr += ";";
                }
            }
            MLog.d(TAG, "wdp--ResponseCookie: " + cookieStr);
        }
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Writes the SDK cookies for COOKIE_DOMAIN, and on API level 11 and above also for
     * API_SSL_SERVER.
     */
    private void setupCookie(CookieManager cookieManager) {
        writeCookie(cookieManager, GlobalVAR.COOKIE_DOMAIN);
        if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
            writeCookie(cookieManager, GlobalVAR.COOKIE_DOMAIN);
            writeCookie(cookieManager, GlobalVAR.API_SSL_SERVER);
        }
    }

    /**
     * Each setCookie call adds or replaces one cookie by name for the domain. When gameId is
     * empty, SP_SDK_GAME_ID falls back to a fixed value, but GAME_ID is still built from gameId as
     * it is.
     */
    private void writeCookie(CookieManager cookieManager, String cookieDomain) {

        if (Utility.isEmpty(GlobalVAR.gameId)) {
            cookieManager.setCookie(cookieDomain, "SP_SDK_GAME_ID=" + "12323");
        } else {
            cookieManager.setCookie(cookieDomain, "SP_SDK_GAME_ID="
                    + GlobalVAR.gameId);
        }
        cookieManager.setCookie(cookieDomain, "SP_SDK_NATIVE=" + "1");
        cookieManager.setCookie(cookieDomain, "AFF_CODE=" + GlobalVAR.affcode
                + ";");
        cookieManager.setCookie(cookieDomain, "VER=" + GlobalVAR.appVersion
                + ";");
        cookieManager.setCookie(cookieDomain, "GAME_ID=" + GlobalVAR.gameId
                + ";");
        cookieManager.setCookie(cookieDomain, "SP_MBGA_SDK_VER="
                + GlobalVAR.sdkVersion + ";");
        cookieManager.setCookie(cookieDomain, "SP_SDK_TYPE=Android;");
        cookieManager.setCookie(cookieDomain, "SP_SDK_VERSION=8;");
        cookieManager
                .setCookie(cookieDomain, "SP_AF=" + GlobalVAR.affcode + ";");

        String nativepay = RalnevanResource.getInstance().getNativePay();
        // The null test comes first so equals is never called on null; NATIVE_PAY is written only
        // when the resource value is exactly "1".
        if (nativepay != null && nativepay.equals("1")) {
            cookieManager.setCookie(cookieDomain, "NATIVE_PAY=" + nativepay
                    + ";");
        }

    }
}
