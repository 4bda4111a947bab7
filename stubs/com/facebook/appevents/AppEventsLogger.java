/*
 * Stand-in for the Facebook SDK's AppEventsLogger: app events are only logged here.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private final String applicationId;

    private AppEventsLogger(String applicationId) {
        this.applicationId = applicationId;
    }

    public static void activateApp(Context context) {
        Log.d(TAG, "activateApp " + context.getClass().getName());
    }

    public static void deactivateApp(Context context) {
        Log.d(TAG, "deactivateApp " + context.getClass().getName());
    }

    /**
     * The context is ignored; the app id is FacebookSdk's, null until sdkInitialize finds one.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(FacebookSdk.getApplicationId());
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        Log.i(TAG, "app " + applicationId + " event " + eventName + " value " + valueToSum + " " + parameters);
    }
}
