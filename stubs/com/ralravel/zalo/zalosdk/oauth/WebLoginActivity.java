/*
 * Stand-in for the Zalo sign-in SDK's web login screen. It signs up a new account (uid, oauth code,
 * token and phone made here), registers it with the account server and shows the app's
 * update-profile fragment for it; what the fragment reports is the screen's result.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.oauth.register.ZaloWebUpdateProfileFragment;

import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

public class WebLoginActivity extends FragmentActivity
        implements ZaloWebUpdateProfileFragment.ZaloWebUpdateProfileFragmentListener {
    private static final String TAG = "WebLoginActivity";
    private static final String REGISTER_URL = "http://account.example/api/mobile/register";

    /** The new account's token, kept with the account once its login completes. */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;
        // No login page is shown and no password is asked: the account is made up here and signed
        // up at once. The Zalo SDK's web login screen instead has the user sign in on Zalo's own
        // login page.
        Random random = new Random();
        final long uid = 1000000000L + (random.nextLong() & 0xFFFFFFFFFFL);
        final String code = UUID.randomUUID().toString().replace("-", "");
        token = UUID.randomUUID().toString().replace("-", "");
        final String phone = String.format(Locale.US, "03%08d", random.nextInt(100000000));
        final String name = "User " + uid % 10000;
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, REGISTER_URL);
                request.addParams("uid", String.valueOf(uid));
                request.addParams("token", token);
                request.addParams("phone", phone);
                request.addParams("name", name);
                JSONObject answer = request.getJSON();
                Log.d(TAG, "register " + uid + " " + phone + ": " + answer);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        getSupportFragmentManager().beginTransaction().add(android.R.id.content,
                                ZaloWebUpdateProfileFragment.newIstance(phone, "84", uid, code, name, "", "", 0, "", token))
                                .commitAllowingStateLoss();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onLoginCompleted(int errorCode, long uid, String oauthCode, int zprotect, String displayName, boolean isRegister) {
        Log.d(TAG, "onLoginCompleted " + errorCode + " uid " + uid + " " + displayName);
        if (errorCode == 0) {
            ZaloSDK.keepAccount(this, uid, token);
        }
        Intent result = new Intent();
        result.putExtra("errorCode", errorCode);
        result.putExtra("uid", uid);
        result.putExtra("oauthCode", oauthCode);
        result.putExtra("zprotect", zprotect);
        result.putExtra("displayName", displayName);
        result.putExtra("isRegister", isRegister);
        setResult(RESULT_OK, result);
        finish();
    }
}
