/*
 * Stand-in for Google's Firebase Instance ID (not part of this project): the token is made on
 * this device the first time it is asked for and kept in the app's storage, so it stays the same
 * for the whole install.
 */
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String TAG = "FirebaseInstanceId";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * The install's token, or null while Firebase has no context to keep it in.
     */
    public String getToken() {
        Context context = FirebaseApp.getApplicationContext();
        if (context == null) {
            Log.i(TAG, "getToken: no token yet");
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
            Log.i(TAG, "getToken: new token " + token);
        }
        return token;
    }
}
