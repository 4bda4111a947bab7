/*
 * Stand-in for the Zalo sign-in SDK's ZaloOpenAPICallback: the answer of an open API call
 * (profile, friends, invitation).
 */
package com.ralravel.zalo.zalosdk.oauth;

import org.json.JSONObject;

public interface ZaloOpenAPICallback {
    void onResult(JSONObject result);
}
