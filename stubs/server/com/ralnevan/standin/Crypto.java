/*
 * Stand-in for the game's servers: the checks the servers make on the app's requests — the `sig` (first 16 hex
 * digits of the MD5 of the Base64 `str`), the `str` parameters, and OAuth 1.0 HMAC-SHA1 signatures.
 */
package com.ralnevan.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return hex(b);
    }

    static String b64url(String text) { return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The query value of `str` as the app built it: a '+' that reached us as a space is put back. */
    static String strValue(String str) { return str == null ? null : str.replace(' ', '+'); }

    /** sig == first 16 hex digits of MD5(str). */
    static boolean sigMatches(String str, String sig) {
        if (str == null || sig == null) return false;
        String md5 = md5Hex(str.getBytes(StandardCharsets.UTF_8));
        return md5.substring(0, 16).equalsIgnoreCase(sig.trim());
    }

    /** Decodes the Base64 `str` ("imsi=..&imei=..&...") into its parameters; null when it is no Base64. */
    static Map<String, String> strParams(String str) {
        try {
            String s = str.replaceAll("\\s", "").replace('-', '+').replace('_', '/').replace(';', '=');
            while (s.length() % 4 != 0) s += "=";
            String text = new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
            Map<String, String> m = new LinkedHashMap<String, String>();
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) m.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
            return m;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** RFC 3986 percent-encoding as OAuth 1.0 uses it. */
    static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks an OAuth 1.0 HMAC-SHA1 signature over the request. The signed parameters are either all of the
     * query's (a request the OAuth helper completed) or only its oauth_* ones (parameters added to a url that
     * already carried others); both are accepted, over the url as the app addressed it.
     */
    static boolean oauthValid(String method, String host, String path, Map<String, String> params,
                              String consumerSecret, String tokenSecret) {
        String sig = params.get("oauth_signature");
        if (sig == null) return false;
        String key = enc(consumerSecret) + "&" + enc(tokenSecret == null ? "" : tokenSecret);
        List<String> urls = new ArrayList<String>();
        urls.add("http://" + host + path);
        urls.add("http://" + host + "/" + path);
        for (int onlyOAuth = 0; onlyOAuth < 2; onlyOAuth++) {
            List<String[]> pairs = new ArrayList<String[]>();
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getKey().equals("oauth_signature")) continue;
                if (onlyOAuth == 1 && !e.getKey().startsWith("oauth_")) continue;
                pairs.add(new String[] {enc(e.getKey()), enc(e.getValue())});
            }
            pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
            StringBuilder normalized = new StringBuilder();
            for (String[] kv : pairs) normalized.append(normalized.length() == 0 ? "" : "&").append(kv[0]).append('=').append(kv[1]);
            for (String url : urls) {
                String base = method.toUpperCase() + "&" + enc(url.toLowerCase()) + "&" + enc(normalized.toString());
                String expected = hmacSha1(key, base);
                if (expected.equals(sig) || expected.equals(sig.replace(' ', '+'))) return true;
            }
        }
        return false;
    }
}
