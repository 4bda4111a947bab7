/*
 * Stand-in for the Zalo sign-in SDK's ValidateOAuthCodeCallback: the answer of
 * ZaloSDK.isAuthenticate.
 */
package com.ralravel.zalo.zalosdk.oauth;

public interface ValidateOAuthCodeCallback {
    void onValidateComplete(boolean validated, int errorCode, long uId, String oauthCode);
}
