/*
 * Holds public, reassignable static strings: an API key, plus a cookie domain and an XMPP host and
 * port for each of three environments (MSTG, sandbox and production). The ports are stored as
 * strings.
 */
package com.ralnevan.android.cn.sydelix.androidpn.client;

public class PropertiesConfig {
	
    public static String APIKEY = "1234567890";
    
    public static String MSTG_COOKIEDOMAIN = "app.devhost.example";
    public static String SANDBOX_COOKIEDOMAIN = "sb.platform.example";
    public static String PRODUCTION_COOKIEDOMAIN = "platform.example";
    public static String MSTG_XMPPHOST = "mstg-pn.devhost.example";
    public static String MSTG_XMPPPORT = "8080";
    public static String SANDBOX_XMPPHOST = "sb-pn.platform.example";
    public static String SANDBOX_XMPPPORT = "8080";
    public static String PRODUCTION_XMPPHOST = "pn.platform.example";
    public static String PRODUCTION_XMPPPORT = "8080";
    
}
