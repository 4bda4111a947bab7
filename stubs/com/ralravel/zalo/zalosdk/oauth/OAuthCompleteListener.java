/*
 * Stand-in for the Zalo sign-in SDK's OAuthCompleteListener: what ZaloSDK.authenticate reports.
 * The methods only log; the app overrides them.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Dialog;
import android.util.Log;

public class OAuthCompleteListener {
    private static final String TAG = "OAuthCompleteListener";

    public void onSkipProtectAcc(Dialog dialog) {
        Log.d(TAG, "onSkipProtectAcc");
    }

    public void onProtectAccComplete(int errorCode, String message, Dialog dialog) {
        Log.d(TAG, "onProtectAccComplete " + errorCode + " " + message);
    }

    public void onAuthenError(int errorCode, String message) {
        Log.d(TAG, "onAuthenError " + errorCode + " " + message);
    }

    public void onGetOAuthComplete(OauthResponse response) {
        Log.d(TAG, "onGetOAuthComplete uid " + response.getuId());
    }
}
