/*
 * Stand-in for the Zalo sign-in SDK's OauthResponse: the signed-in account handed to
 * OAuthCompleteListener.onGetOAuthComplete.
 */
package com.ralravel.zalo.zalosdk.oauth;

public class OauthResponse {
    private final long uId;
    private final int errorCode;
    private final String oauthCode;

    OauthResponse(long uId, int errorCode, String oauthCode) {
        this.uId = uId;
        this.errorCode = errorCode;
        this.oauthCode = oauthCode;
    }

    public long getuId() {
        return uId;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getOauthCode() {
        return oauthCode;
    }
}
