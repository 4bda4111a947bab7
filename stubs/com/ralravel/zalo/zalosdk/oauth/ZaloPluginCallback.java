/*
 * Stand-in for the Zalo sign-in SDK's ZaloPluginCallback: the answer of OpenAPIService.shareFeed.
 */
package com.ralravel.zalo.zalosdk.oauth;

public interface ZaloPluginCallback {
    void onResult(boolean success, int errorCode, String data, String nonce);
}
