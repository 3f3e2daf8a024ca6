package com.sydelix.lcm.net.http;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.lang.SDKException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON request to the game's servers on behalf of the logged-in user: it carries the user's
 * access token and the SDK's user agent, and is never answered from Volley's cache.
 */
public class LCMJsonObjectRequest extends JsonObjectRequest {

    public LCMJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        setShouldCache(false);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return userHeaders();
    }

    /** The headers that tell the servers who asks. */
    public static Map<String, String> userHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        try {
            String token = LoginController.getInstance().getAuthToken();
            if (token.length() > 0) {
                headers.put("Authorization", "Bearer " + token);
            }
        } catch (SDKException e) {
            // not set up: the request goes without a user
        }
        if (GlobalVAR.userAgent != null) {
            headers.put("User-Agent", GlobalVAR.userAgent);
        }
        return headers;
    }
}
