/*
 * Sends the login requests for this package through one Apache DefaultHttpClient and keeps its
 * cookies in step with Android's WebView CookieManager. Before each request, setupCookie writes a
 * fixed set of cookies into CookieManager, and the cookie string for COOKIE_DOMAIN goes out as the
 * Cookie header. After a 200 or 302, saveCookie copies the client's cookie store back into
 * CookieManager and syncs it, and the body is returned as a String. Any other status consumes the
 * body and throws RalnevanException. Each request method ends by closing the client's idle pooled
 * connections.
 */
package com.ralnevan.android.cn.nativelogin.http;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.sydelix.alliance.utils.RalnevanResource;
import com.ralnevan.android.cn.utils.RalnevanException;
import com.ralnevan.android.cn.utils.Utility;
import com.ralnevan.android.utils.MLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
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
import org.apache.http.util.EntityUtils;

public class RalnevanLoginHttpClient
{
	private static final String TAG = "RalnevanLoginHttpClient";
	private static final String USER_AGENT_HEADER = "User-Agent";
	
	/**
	 * Created once for each instance and shared by all three request methods. Its cookie store
	 * collects the cookies set by every response, and saveCookie reads that store, so cookies from
	 * earlier calls are written again after each success.
	 */
	private final DefaultHttpClient mHttpClient = createHttpClient();
	
	/**
	 * Does an HTTPS GET and returns the response as a String. 
	 * @param url
	 * @param params
	 * @return The response body for status 200 or 302.
	 * @throws RalnevanException for any other status code.
	 * @throws IOException
	 */
    public String doHttpsGet(String url, String params) throws RalnevanException, IOException
    {      
    	String response = "";    	
    	// The params string is added after "?" exactly as given, so the caller must pass it
    	// already URL-encoded; an empty params still leaves a trailing "?".
    	HttpGet httpGet = new HttpGet(url + "?" + params);    	
		httpGet.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent); 
		try
		{			
			CookieManager cookieManager = CookieManager.getInstance();
			// setupCookie must run before getCookie so that the cookies it writes are part of
			// cookieStr.
			setupCookie(cookieManager);
			String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
			MLog.d(TAG, "response--doHttpsGet url: " +url);
			httpGet.setHeader("Cookie", cookieStr);
			HttpResponse httpResponse = executeHttpRequest(httpGet);
			MLog.d(TAG, "executed HttpsGet for: " + httpGet.getURI().toString());			
			// Redirects are turned off in createHttpClient, so a 302 reaches this switch and its
			// body is returned like a 200 rather than followed.
			switch(httpResponse.getStatusLine().getStatusCode())
			{
				case 200:
					// Copying cookies to CookieManager here lets a WebView and the next request's
					// Cookie header see what the server just set.
					saveCookie();
					response = EntityUtils.toString(httpResponse.getEntity());
					MLog.i(TAG, "response--content:"+response.replace('\n', ' '));
					break;
				case 302:
					saveCookie();
					response = EntityUtils.toString(httpResponse.getEntity());
					MLog.i(TAG, "response--content:"+response.replace('\n', ' '));
					break;
				case 401:	//For Unauthorized status code.
					MLog.d(TAG, "response--HTTP Code: 401");
					// Consuming the entity releases the pooled connection before the exception
					// leaves the method.
					httpResponse.getEntity().consumeContent();
					throw new RalnevanException(httpResponse.getStatusLine().toString());				
				case 404:
					MLog.d(TAG, "response--HTTP Code: 404");
					httpResponse.getEntity().consumeContent();
					throw new RalnevanException(httpResponse.getStatusLine().toString());
				// For a 500, for example, the exception message is the status line, such as
				// "HTTP/1.1 500 Internal Server Error".
				default:
					MLog.d(TAG, "response--Default case for status code reached: " + httpResponse.getStatusLine().toString());
					httpResponse.getEntity().consumeContent();
					throw new RalnevanException(httpResponse.getStatusLine().toString());
			}
		}
		catch(UnsupportedEncodingException e)
		{
			// The response is converted to a String before the finally block closes the
			// connections; reading the entity after that would fail.
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		finally
		{
			// Closing the idle connections here closes every pooled connection of this client after
			// each call, so later requests on the same instance open new sockets.
			mHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		}
		// Reached only after a 200 or 302; the result is "" when that response has an empty body.
		return response;
    }
	
    /**
	 * Does an HTTPS POST with the parameters in the query string and returns the response as a String. 
	 * @param url
	 * @param params
	 * @return The response body for status 200 or 302.
	 * @throws RalnevanException for any other status code.
	 * @throws IOException
	 */
    public String doHttpsPost(String url, String params) throws RalnevanException, IOException
    {      
    	String response = "";    	
    	// The parameters go in the query string, as in doHttpsGet, and the POST is sent with no
    	// entity body.
    	HttpPost httpPost = new HttpPost(url + "?" + params);    	
		httpPost.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent); 
		try
		{			
			CookieManager cookieManager = CookieManager.getInstance();
			setupCookie(cookieManager);
			String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
			MLog.d(TAG, "doHttpPost url: " +url);
			httpPost.setHeader("Cookie", cookieStr);
			HttpResponse httpResponse = executeHttpRequest(httpPost);
			MLog.d(TAG, "executed HttpRequest for: " + httpPost.getURI().toString());			
			switch(httpResponse.getStatusLine().getStatusCode())
			{
				case 200:
					saveCookie();
					response = EntityUtils.toString(httpResponse.getEntity());
					MLog.i(TAG, "response--content:"+response.replace('\n', ' '));
					break;
				case 302:
					saveCookie();
					response = EntityUtils.toString(httpResponse.getEntity());
					MLog.i(TAG, "response--content:"+response.replace('\n', ' '));
					break;
				case 401:	//For Unauthorized status code.
					MLog.d(TAG, "response--HTTP Code: 401");
					httpResponse.getEntity().consumeContent();
					throw new RalnevanException(httpResponse.getStatusLine().toString());				
				case 404:
					MLog.d(TAG, "response--HTTP Code: 404");
					httpResponse.getEntity().consumeContent();
					throw new RalnevanException(httpResponse.getStatusLine().toString());
				default:
					MLog.d(TAG, "response--Default case for status code reached: " + httpResponse.getStatusLine().toString());
					httpResponse.getEntity().consumeContent();
					throw new RalnevanException(httpResponse.getStatusLine().toString());
			}
		}
		catch(UnsupportedEncodingException e)
		{
			// Only an UnsupportedEncodingException from the try block becomes this unchecked
			// exception; every other IOException reaches the caller unchanged.
			throw new IllegalArgumentException("Unable to encode http parameters.");
		}
		finally
		{
			mHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		}
		return response;
    }
    
    /**
	 * Does an HTTP POST and returns the response as a String.
	 * @param url
	 * @param nameValuePairs
	 * @return The response body for status 200 or 302.
	 * @throws RalnevanException for any other status code.
	 * @throws IOException
	 */
    public String doHttpPost(String url, NameValuePair... nameValuePairs) throws RalnevanException, IOException
    {    	
    	try
    	{
	    	String response = "";
	    	MLog.d(TAG,"doHttpPost: " + url);
	    	// The pairs are sent as a UTF-8 form body, and stripNulls drops any pair whose value
	    	// is null.
	    	HttpPost httpPost = createHttpPost(url, nameValuePairs);
	    	CookieManager cookieManager = CookieManager.getInstance();
	    	setupCookie(cookieManager);
	    	String cookieStr = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
	    	String params = "";
	    	// Only the names are logged, each followed by ";": pairs named user and pass give
	    	// "user;pass;". Null-valued pairs still appear here even though they are left out of
	    	// the body.
	    	for (int i = 0; i < nameValuePairs.length; i++) 
	    	{
				params += nameValuePairs[i].getName() + ";";
			}
	    	MLog.d(TAG, "doHttpPost params: " +params);
			httpPost.setHeader("Cookie", cookieStr);
	    	HttpResponse httpResponse = executeHttpRequest(httpPost);     	
	    	MLog.d(TAG, "executed HttpRequest for: " + httpPost.getURI().toString());
	    	switch(httpResponse.getStatusLine().getStatusCode())
	    	{
	    		case 200:
					saveCookie();
	    			response = EntityUtils.toString(httpResponse.getEntity());
					MLog.i(TAG, "response--content:"+response.replace('\n', ' '));
	    			break;
	    		case 302:
					saveCookie();
	    			response = EntityUtils.toString(httpResponse.getEntity());
					MLog.i(TAG, "response--content:"+response.replace('\n', ' '));
	    			break;
	    		case 401:	//For Unauthorized status code.
	    			MLog.d(TAG, "response--HTTP Code: 401");
	    			httpResponse.getEntity().consumeContent();
	    			throw new RalnevanException(httpResponse.getStatusLine().toString());				
	    		case 404:
	    			MLog.d(TAG, "response--HTTP Code: 404");
	    			httpResponse.getEntity().consumeContent();
	    			throw new RalnevanException(httpResponse.getStatusLine().toString());
	    		default:
	    			MLog.d(TAG, "response--Default case for status code reached: " + httpResponse.getStatusLine().toString());
	    			httpResponse.getEntity().consumeContent();
	    			throw new RalnevanException(httpResponse.getStatusLine().toString());
	    	}
	    	// The return sits inside the try, so the finally close runs after the body has
	    	// already been read.
	    	return response;
    	}
    	finally
    	{
    		// Runs after the body has been read or the exception built, and closes every idle
    		// connection of the pool.
    		mHttpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
    	}
    }
        
    /**
     * Copies each non-null cookie in the client's store to CookieManager as a bare name=value
     * pair, so domain, path and expiry are not carried over.
     */
    private void saveCookie()
    {
    	List<Cookie> cookies = mHttpClient.getCookieStore().getCookies();
    	CookieManager cookieManager = CookieManager.getInstance();
    	String cookieStr = "";
    	if (!cookies.isEmpty())
	    {
	    	for (int i = 0; i < cookies.size(); i++) {
	    		Cookie cookie = cookies.get(i);
	    		if (cookie != null) {
	    			cookieManager.setCookie(GlobalVAR.COOKIE_DOMAIN, (cookie.getName() + "=" + cookie.getValue()));
	    			// Build.VERSION.SDK is the API level as a string; "15" parses to 15, which is
	    			// at least 14 (ICE_CREAM_SANDWICH), so the cookie is also written for
	    			// API_SSL_SERVER.
	    			if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
	    				cookieManager.setCookie(GlobalVAR.API_SSL_SERVER, (cookie.getName() + "=" + cookie.getValue()));
	    			}
	    			cookieStr += cookie.getName();
	    			cookieStr += ";";
	    		}
	    	}
	    	MLog.d(TAG,"wdp--ResponseCookie: "+cookieStr);
	    }
    	// Runs even when the store is empty. CookieSyncManager.getInstance requires an earlier
    	// CookieSyncManager.createInstance call, or it throws IllegalStateException.
    	CookieSyncManager.getInstance().sync();
    }
    
	/**
	 * Always writes the cookies for COOKIE_DOMAIN; on API level 11 (HONEYCOMB) or higher it also
	 * writes them for API_SSL_SERVER.
	 */
	private void setupCookie(CookieManager cookieManager) {
		writeCookie(cookieManager,GlobalVAR.COOKIE_DOMAIN);
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB) {
			writeCookie(cookieManager,GlobalVAR.COOKIE_DOMAIN);
			writeCookie(cookieManager,GlobalVAR.API_SSL_SERVER);
		}
	}
	
	/**
	 * Each setCookie call adds or replaces one named cookie for the domain, so calling this again
	 * overwrites the earlier values instead of adding duplicates.
	 */
	private void writeCookie(CookieManager cookieManager,String domain) {
		// When gameId is empty, SP_SDK_GAME_ID gets a fixed value, but GAME_ID further down still
		// takes GlobalVAR.gameId as it is.
		if (Utility.isEmpty(GlobalVAR.gameId)) {
			cookieManager.setCookie(domain, "SP_SDK_GAME_ID=12323");
		} else {
			cookieManager.setCookie(domain, "SP_SDK_GAME_ID=" + GlobalVAR.gameId);
		}
		cookieManager.setCookie(domain, "SP_SDK_NATIVE=1");
		cookieManager.setCookie(domain, "AFF_CODE=" + GlobalVAR.affcode + ";");
		cookieManager.setCookie(domain, "VER=" + GlobalVAR.appVersion + ";");
		cookieManager.setCookie(domain, "GAME_ID=" + GlobalVAR.gameId + ";");
		cookieManager.setCookie(domain, "SP_MBGA_SDK_VER=" + GlobalVAR.sdkVersion + ";");
		cookieManager.setCookie(domain, "SP_SDK_TYPE=Android;");
		cookieManager.setCookie(domain, "SP_SDK_VERSION=8;");
		cookieManager.setCookie(domain, "SP_AF=" + GlobalVAR.affcode + ";");
		// NATIVE_PAY is written only when the value is "1". Any other value leaves a NATIVE_PAY
		// cookie from an earlier call in CookieManager untouched.
		String nativepay = RalnevanResource.getInstance().getNativePay();
		if (nativepay != null && nativepay.equals("1"))
			cookieManager.setCookie(domain, "NATIVE_PAY=" + nativepay + ";");
	}
    /**
     * Executes an HTTP request and returns the response. No authentication headers are added to the request.
     * @param httpRequest
     * @return The response.
     * @throws IOException
     */
	public HttpResponse executeHttpRequest(HttpRequestBase httpRequest) throws IOException
    {
		MLog.d(TAG, "executing HttpRequest for: " + httpRequest.getURI().toString());
		HttpResponse httpResponse;
		try
		{
			// Stale checking is disabled in createHttpParams, so pooled connections whose
			// keep-alive has run out are dropped here before they can be reused.
			mHttpClient.getConnectionManager().closeExpiredConnections();
			httpResponse = mHttpClient.execute(httpRequest);
    	}
    	catch(IOException e)
    	{
    		// Aborting releases the connection the failed request holds; the original exception is
    		// then rethrown unchanged.
    		httpRequest.abort();
    		throw e;
    	}
		return httpResponse;		
    }
    /**
     * Creates an {@link HttpPost} object from the parameters. Parameters with null values will be omitted.
     * @param url
     * @param nameValuePairs A list of item to place in the container. Null values will be ignored.
     * @return
     */
	public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs)
    {
    	MLog.d(TAG,"creating HttpPost for: " + url);
		HttpPost httpPost = new HttpPost(url);
		httpPost.setHeader(USER_AGENT_HEADER, GlobalVAR.userAgent);
		try
    	{
			// With pairs (a="1", b=null), the body is "a=1".
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(stripNulls(nameValuePairs), "UTF-8");
			httpPost.setEntity(entity);
    	}
    	catch(UnsupportedEncodingException e)
    	{
    		throw new IllegalArgumentException("Unable to encode http parameters.");
		}
    	MLog.d(TAG,"Created: " + httpPost);
    	return httpPost;
    }
	
	/**
	 * Only sets up the connection; the caller must write a multipart body that uses the same
	 * boundary and then read the response. Unlike the other request paths, no cookies or
	 * User-Agent are set here.
	 */
	public HttpURLConnection createHttpURLConnectionPost(URL url, String boundary)throws IOException
    {
    	HttpURLConnection conn = (HttpURLConnection)url.openConnection();  
	    conn.setDoInput(true);  
	    conn.setDoOutput(true);  
	    conn.setUseCaches(false); 
	    // HttpURLConnection timeouts are in milliseconds, so these GlobalVAR values are taken as
	    // milliseconds.
	    conn.setConnectTimeout(GlobalVAR.CONNECTION_TIMEOUT_SEC);
	    conn.setReadTimeout(GlobalVAR.SO_TIMEOUT_SEC);
	    conn.setRequestMethod("POST");  
	    conn.setRequestProperty("Connection", "Keep-Alive");
	    conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
	    return conn;
	}

    /**
     * Returns a new list that keeps the input order; empty input gives an empty list and therefore
     * an empty form body.
     */
    private List<NameValuePair> stripNulls(NameValuePair... nameValuePairs)
    {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for(int i = 0; i < nameValuePairs.length; i++)
		{
			NameValuePair param = nameValuePairs[i];
			if (param.getValue() != null)
			{
				MLog.d(TAG, "Param: " + param.getName());
				params.add(param);
			}
		}
		return params;
    }
    
    /**
     * Plain sockets serve http on port 80 and the default SSL factory serves https on port 443.
     * ThreadSafeClientConnManager lets the one client handle requests from more than one thread.
     */
    public static final DefaultHttpClient createHttpClient()
    {
    	SchemeRegistry supportedSchemes = new SchemeRegistry();    		    
        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));
        supportedSchemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    HttpParams httpParams = createHttpParams();
	    // Turning redirects off is what lets the request methods receive a 302 and treat it as a
	    // success.
	    HttpClientParams.setRedirecting(httpParams, false);
	    ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, supportedSchemes);	    	
        return new DefaultHttpClient(ccm, httpParams);
    }
    
    /**
     * Registers the SSL socket factory for both schemes, so an http URL on port 80 is also opened
     * over TLS.
     */
    private static final DefaultHttpClient createHttpsClient() 
	{ 
        SchemeRegistry registry = new SchemeRegistry(); 
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory(); 
        registry.register(new Scheme("https", socketFactory, 443)); 
        registry.register(new Scheme("http", socketFactory, 80));
        HttpParams httpParams = createHttpParams();
	    HttpClientParams.setRedirecting(httpParams, false);
        ClientConnectionManager mgr = new ThreadSafeClientConnManager(httpParams, registry);
        DefaultHttpClient httpClient = new DefaultHttpClient(mgr, httpParams); 
        return httpClient; 
    }
    
    /**
     * Both request clients take their settings from here: the connect and socket timeouts come
     * from GlobalVAR, and the socket buffer is 8192 bytes.
     */
    private static final HttpParams createHttpParams()
    {
	    final HttpParams params = new BasicHttpParams();
	    HttpConnectionParams.setStaleCheckingEnabled(params, false);
	    HttpConnectionParams.setConnectionTimeout(params, GlobalVAR.CONNECTION_TIMEOUT_SEC);
	    HttpConnectionParams.setSoTimeout(params, GlobalVAR.SO_TIMEOUT_SEC);
	    HttpConnectionParams.setSocketBufferSize(params, 8192);
	    return params;
    }
}
