/*
 * Stand-in for AppsFlyer's SDK (an ad attribution service, not part of this project). Nothing is
 * sent: settings, events and tokens are logged. Attribution comes from the deep link that opened
 * the app (the launching activity's intent data): its query parameters (media_source, campaign,
 * ...) with af_status=Non-organic, or af_status=Organic when the app was opened without one. The
 * AppsFlyer id is made on this device once per install and kept in the app's storage.
 */
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerConversionListener listener;
    private Uri deepLink;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCollectAndroidID(boolean collect) {
        Log.i(TAG, "setCollectAndroidID " + collect);
    }

    public void setAndroidIdData(String androidId) {
        Log.i(TAG, "setAndroidIdData " + androidId);
    }

    public void setCurrencyCode(String currencyCode) {
        Log.i(TAG, "setCurrencyCode " + currencyCode);
    }

    public void registerConversionListener(Context context, AppsFlyerConversionListener conversionListener) {
        listener = conversionListener;
        Log.i(TAG, "registerConversionListener");
    }

    /**
     * Reads the link that opened the activity; a deep-link open is reported to the listener's
     * onAppOpenAttribution.
     */
    public void sendDeepLinkData(Activity activity) {
        deepLink = activity.getIntent().getData();
        Log.i(TAG, "sendDeepLinkData " + deepLink);
        if (deepLink != null && listener != null) {
            listener.onAppOpenAttribution(attribution());
        }
    }

    public void startTracking(Application application, String devKey) {
        Log.i(TAG, "startTracking " + devKey + ", uid " + getAppsFlyerUID(application));
        if (listener != null) {
            listener.onInstallConversionDataLoaded(attribution());
        }
    }

    public void setCustomerUserId(String userId) {
        Log.i(TAG, "setCustomerUserId " + userId);
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.i(TAG, "trackEvent " + eventName + " " + new TreeMap<String, Object>(eventValues));
    }

    public void updateServerUninstallToken(Context context, String token) {
        Log.i(TAG, "updateServerUninstallToken " + token);
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + (new Random().nextLong() >>> 1);
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    private Map<String, String> attribution() {
        Map<String, String> data = new HashMap<String, String>();
        if (deepLink == null || !deepLink.isHierarchical()) {
            data.put("af_status", "Organic");
            return data;
        }
        data.put("af_status", "Non-organic");
        for (String name : deepLink.getQueryParameterNames()) {
            data.put(name, deepLink.getQueryParameter(name));
        }
        return data;
    }
}
