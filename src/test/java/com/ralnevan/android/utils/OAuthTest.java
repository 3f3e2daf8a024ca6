/*
 * Builds the OAuth 1.0 HMAC-SHA1 signature by hand and requires OAuth.completeRequest to produce
 * the same one. All parameters, the oauth_ ones included, are sorted by name and percent-encoded
 * with %20 for a space. The URL is normalised to a lower-case scheme and host with the default
 * port dropped. The key is the encoded consumer secret and the token secret joined by '&'. The
 * nonce and timestamp are read back from OAuth's own query string.
 */
package com.ralnevan.android.utils;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.util.Base64;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OAuthTest {

    @Test
    public void signsSortedEncodedParametersOfTheNormalizedUrlWithBothSecrets() throws Exception {
        Credentials c = new Credentials();
        c.setConsumerKey("ck");
        c.setConsumerSecret("c s");
        c.setToken("tk");
        c.setTokenSecret("ts");
        OAuth oauth = new OAuth();
        oauth.setCredentials(c);
        TreeMap<String, String> params = new TreeMap<String, String>();
        // An empty value is still signed, as "on_launch=", last in sorted order.
        params.put("on_launch", "");
        params.put("game_id", "1 2");
        oauth.completeRequest("GET", "HTTP://Example.COM:80/_sdk_auth", params);
        // UrlUtils decodes the query, so game_id comes back as "1 2" below.
        Bundle q = UrlUtils.parseUrl("?" + oauth.getQueryStrings());

        String normalized = "game_id=1%202&oauth_consumer_key=ck&oauth_nonce=" + q.getString("oauth_nonce")
                + "&oauth_signature_method=HMAC-SHA1&oauth_timestamp=" + q.getString("oauth_timestamp")
                + "&oauth_token=tk&oauth_version=1.0&on_launch=";
        // URLEncoder turns each '%' of the already-encoded pairs into %25, giving the base
        // string's double encoding: 1%202 becomes 1%25202.
        String base = "GET&http%3A%2F%2Fexample.com%2F_sdk_auth&" + URLEncoder.encode(normalized, "UTF-8");
        Mac mac = Mac.getInstance("HmacSHA1");
        // "c s" encodes to c%20s; the token secret ts needs no encoding.
        mac.init(new SecretKeySpec("c%20s&ts".getBytes("UTF-8"), "HmacSHA1"));
        assertEquals(Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))), q.getString("oauth_signature"));
        assertEquals("1 2", q.getString("game_id"));
    }
}
