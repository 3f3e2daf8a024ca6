/*
 * Stand-in for the channel SDK's callback interface (com.duoku.platform.IDKSDKCallBack): the SDK answers
 * with a JSON string carrying "state_code" and the values of the answer.
 */
package com.duoku.platform;

public interface IDKSDKCallBack {

    void onResponse(String paramString);
}
