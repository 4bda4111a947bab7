/*
 * Stand-in for the Zalo sign-in SDK's ZaloSDKApplication: wrap(Application) readies the SDK for the
 * app: it keeps the app and starts the device tracking (BaseAppInfo) with the app id from the
 * manifest.
 */
package com.ralravel.zalo.zalosdk.oauth;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.ralravel.zalo.devicetrackingsdk.BaseAppInfo;
import com.ralravel.zalo.devicetrackingsdk.BaseAppInfoStorage;

public class ZaloSDKApplication {
    private static final String TAG = "ZaloSDKApplication";
    private static final String APP_ID = "com.ralravel.zalo.zalosdk.ApplicationID";

    static Application app;
    private static BaseAppInfo baseAppInfo;

    public static void wrap(Application application) {
        if (application == app) return;
        app = application;
        String appId = null;
        try {
            Bundle metaData = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
            appId = String.valueOf(metaData.get(APP_ID));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no application info", e);
        }
        Log.d(TAG, "wrap " + application.getPackageName() + " app id " + appId);
        baseAppInfo = new BaseAppInfo(application, new BaseAppInfoStorage(application), appId);
    }

    public static BaseAppInfo getBaseAppInfo() {
        return baseAppInfo;
    }
}
