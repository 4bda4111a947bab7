/*
 * Runs the game's activity and wires the bridges into it. onCreate stores the instance in
 * s_Activity before setting up each bridge. Activity results and life-cycle calls are then passed
 * on to the bridges that take them, and do_call_c sends results back into the native game code.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;

import iap.InAppPurchase;

import java.util.ArrayList;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/**
 * The game's activity: sets every bridge going and forwards the activity's results and life cycle
 * to them.
 */
public class AppActivity extends Cocos2dxActivity {
    public static AppActivity s_Activity;
    /**
     * Kept for the game, which calls its tracking methods.
     */
    public static AppsFlyerFunc appsFlyer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_Activity = this;

        Facebook.onCreate(this);
        ZaloWrapper.getInstance().onCreate(this);
        FirebaseAnalyticsController.onCreate(this);

        // The ANDROID_ID and the Firebase token go to the tracking wrapper. The token can be null
        // if none has been issued yet.
        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        appsFlyer = new AppsFlyerFunc(getApplication(), this, androidId, FirebaseInstanceId.getInstance().getToken());

        // The intent that launched the activity is checked so that a start from a notification is
        // handled at creation.
        FirebaseNotification.checkIncomingIntentFromNotification(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Facebook.onActivityResult(requestCode, resultCode, data);
        ZaloWrapper.onActivityResult(this, requestCode, resultCode, data);
        InAppPurchase.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Facebook.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Facebook.onPause();
    }

    @Override
    protected void onDestroy() {
        // The bridges are torn down before the superclass's onDestroy. Fresh instances are built
        // only to reach their onDestroy methods.
        new Facebook().onDestroy();
        new InAppPurchase().onDestroy();
        super.onDestroy();
    }

    /**
     * Hands a result code and its strings to the game on the GL thread.
     */
    public void do_call_c(final int code, final ArrayList<String> params) {
        // The native call must run on the GL thread, not the caller's. The list is turned into an
        // array only when the runnable runs, so additions the caller makes to params before then
        // are still passed.
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                nativeCallC(code, params.toArray(new String[params.size()]));
            }
        });
    }

    /**
     * Implemented in the native game library, which takes the code and the strings.
     */
    private static native void nativeCallC(int code, String[] params);
}
