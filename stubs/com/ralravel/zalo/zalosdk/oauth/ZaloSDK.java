/*
 * Stand-in for the Zalo sign-in SDK's ZaloSDK: sign-in and its open API (profile, friends who use
 * the app, invitations). There is no Zalo app here: authenticate opens the stand-in's web login
 * screen (WebLoginActivity), which signs up a new account. The accounts whose sign-up completed
 * and the one signed in are kept in the app's SharedPreferences; profiles come from the account server.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public enum ZaloSDK {
    Instance;

    static final int REQUEST_CODE = 0x5A10;
    static final int ERROR_CANCELLED = -1001;
    static final int ERROR_NOT_SIGNED_IN = -1002;
    static final int ERROR_EMPTY_INPUT = -1003;
    static final int ERROR_NO_ANSWER = -1004;

    private static final String TAG = "ZaloSDK";
    private static final String PROFILE_URL = "http://account.example/api/mobile/profile";
    /** Accounts signed up on the web login screen: uid -> token. */
    private static final String ACCOUNTS = "zalosdk_accounts";
    /** The signed-in account: uid, code, token. */
    private static final String SESSION = "zalosdk_session";

    private OAuthCompleteListener listener;

    public void authenticate(Activity activity, LoginVia via, OAuthCompleteListener listener) {
        Log.d(TAG, "authenticate via " + via);
        this.listener = listener;
        activity.startActivityForResult(new Intent(activity, WebLoginActivity.class), REQUEST_CODE);
    }

    /** Takes the web login screen's result: signs the account in, or reports the error. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) return;
        Log.d(TAG, "onActivityResult " + resultCode + " " + (data == null ? null : data.getExtras()));
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onAuthenError(ERROR_CANCELLED, "Login cancelled");
            return;
        }
        int errorCode = data.getIntExtra("errorCode", ERROR_CANCELLED);
        if (errorCode != 0) {
            // The screen reports a failed login with its code only.
            listener.onAuthenError(errorCode, "");
            return;
        }
        long uid = data.getLongExtra("uid", 0);
        String code = data.getStringExtra("oauthCode");
        String token = activity.getSharedPreferences(ACCOUNTS, Context.MODE_PRIVATE).getString(String.valueOf(uid), null);
        session(activity).edit().putLong("uid", uid).putString("code", code).putString("token", token).apply();
        listener.onGetOAuthComplete(new OauthResponse(uid, 0, code));
        if (data.getIntExtra("zprotect", 0) == 0) {
            offerProtection(activity, uid, listener);
        }
    }

    private void offerProtection(Activity activity, final long uid, final OAuthCompleteListener listener) {
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Protect your account")
                .setMessage("Account " + uid + " is not protected. Protect it now?")
                .setPositiveButton("Protect", null)
                .setNegativeButton("Skip", null)
                .setCancelable(false)
                .show();
        // The buttons hand the dialog to the listener, which closes it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "protect account " + uid);
                listener.onProtectAccComplete(0, "Account " + uid + " is protected", dialog);
            }
        });
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "skip protecting account " + uid);
                listener.onSkipProtectAcc(dialog);
            }
        });
    }

    /** Validates the kept code: the callback gets the same answer as the caller. */
    public boolean isAuthenticate(ValidateOAuthCodeCallback callback) {
        SharedPreferences session = session(ZaloSDKApplication.app);
        String code = session.getString("code", null);
        boolean validated = code != null && !code.isEmpty();
        long uid = session.getLong("uid", 0);
        Log.d(TAG, "isAuthenticate uid " + uid + " code " + code + ": " + validated);
        callback.onValidateComplete(validated, validated ? 0 : ERROR_NOT_SIGNED_IN, uid, code);
        return validated;
    }

    public void unauthenticate() {
        Log.d(TAG, "unauthenticate");
        session(ZaloSDKApplication.app).edit().clear().apply();
    }

    /** The signed-in account's profile from the account server, with just the asked fields. */
    public void getProfile(Context context, final ZaloOpenAPICallback callback, final String[] fields) {
        Log.d(TAG, "getProfile " + Arrays.toString(fields));
        JSONObject refusal = refusal(context, fields == null || fields.length == 0);
        if (refusal != null) {
            callback.onResult(refusal);
            return;
        }
        SharedPreferences session = session(context);
        final long uid = session.getLong("uid", 0);
        final String token = session.getString("token", null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                answer(callback, profile(uid, token, fields));
            }
        }).start();
    }

    /** The page (offset, count) of the other accounts signed up here, with the asked fields. */
    public void getFriendListUsedApp(Context context, final int offset, final int count,
                                     final ZaloOpenAPICallback callback, final String[] fields) {
        Log.d(TAG, "getFriendListUsedApp " + offset + " " + count + " " + Arrays.toString(fields));
        JSONObject refusal = refusal(context, count <= 0 || fields == null || fields.length == 0);
        if (refusal != null) {
            callback.onResult(refusal);
            return;
        }
        // These friends are only the other accounts whose sign-up completed in this app's
        // preferences. The Zalo SDK instead asks Zalo for the signed-in user's Zalo friends who
        // use the app.
        final Map<String, ?> accounts = context.getSharedPreferences(ACCOUNTS, Context.MODE_PRIVATE).getAll();
        final List<Long> friends = new ArrayList<Long>();
        for (String id : accounts.keySet()) {
            friends.add(Long.valueOf(id));
        }
        friends.remove(Long.valueOf(session(context).getLong("uid", 0)));
        Collections.sort(friends);
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray page = new JSONArray();
                for (int i = Math.max(offset, 0); i < Math.min(friends.size(), offset + count); i++) {
                    Long id = friends.get(i);
                    JSONObject friend = profile(id, (String) accounts.get(String.valueOf(id)), fields);
                    if (friend.has("error")) {
                        answer(callback, friend);
                        return;
                    }
                    page.put(friend);
                }
                Map<String, Object> list = new LinkedHashMap<String, Object>();
                list.put("total", friends.size());
                list.put("data", page);
                answer(callback, new JSONObject(list));
            }
        }).start();
    }

    public void inviteFriendUseApp(Context context, String[] friendIds, String message, ZaloOpenAPICallback callback) {
        Log.d(TAG, "inviteFriendUseApp " + Arrays.toString(friendIds) + ": " + message);
        JSONObject answer = refusal(context, friendIds == null || friendIds.length == 0);
        if (answer == null) {
            // No invitation is sent. The answer only echoes the given ids under "to" and comes
            // back on the calling thread, whereas the Zalo SDK asks Zalo to send the invitations.
            answer = new JSONObject(Collections.singletonMap("to", new JSONArray(Arrays.asList(friendIds))));
        }
        callback.onResult(answer);
    }

    /** Keeps an account whose sign-up on the web login screen completed. */
    static void keepAccount(Context context, long uid, String token) {
        context.getSharedPreferences(ACCOUNTS, Context.MODE_PRIVATE).edit().putString(String.valueOf(uid), token).apply();
    }

    /** The signed-in account's uid, or 0. */
    static long signedIn(Context context) {
        return session(context).getLong("uid", 0);
    }

    /** The error answer when nobody is signed in or the input is empty, else null. */
    static JSONObject refusal(Context context, boolean emptyInput) {
        if (session(context).getString("code", "").isEmpty()) {
            return error(ERROR_NOT_SIGNED_IN, "Nobody is signed in");
        }
        return emptyInput ? error(ERROR_EMPTY_INPUT, "Nothing was asked") : null;
    }

    private static SharedPreferences session(Context context) {
        return context.getSharedPreferences(SESSION, Context.MODE_PRIVATE);
    }

    private static JSONObject error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<String, Object>();
        error.put("error", code);
        error.put("message", message);
        return new JSONObject(error);
    }

    /** Asks the account server for a profile and keeps the asked fields. Blocking. */
    private static JSONObject profile(long uid, String token, String[] fields) {
        HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.GET, PROFILE_URL);
        request.addParams("uid", String.valueOf(uid));
        request.addParams("token", token);
        JSONObject answer = request.getJSON();
        Log.d(TAG, "profile of " + uid + ": " + answer);
        if (answer == null) {
            return error(ERROR_NO_ANSWER, "No answer from the account server");
        }
        if (answer.optInt("error", ERROR_NO_ANSWER) != 0) {
            return error(answer.optInt("error", ERROR_NO_ANSWER), answer.optString("errorMsg"));
        }
        JSONObject data = answer.optJSONObject("data");
        Map<String, Object> profile = new LinkedHashMap<String, Object>();
        for (String field : fields) {
            if (data.has(field)) profile.put(field, data.opt(field));
        }
        return new JSONObject(profile);
    }

    private static void answer(final ZaloOpenAPICallback callback, final JSONObject result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
