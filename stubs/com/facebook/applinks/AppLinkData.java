/*
 * Stand-in for the Facebook SDK's AppLinkData: the deferred app link that Facebook's side holds
 * for this app after an ad click. hold() is that click, for a run's or a test's own call; the
 * next fetch answers the held link once, on the main looper, and later fetches answer null.
 */
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookSdk;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private static AppLinkData held;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** An ad click: Facebook's side holds this target url for the app's next fetch. */
    public static synchronized void hold(Uri targetUri) {
        Log.d("AppLinkData", "hold " + targetUri);
        held = new AppLinkData(targetUri);
    }

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler completionHandler) {
        final AppLinkData data;
        synchronized (AppLinkData.class) {
            data = held;
            held = null;
        }
        Log.d("AppLinkData", "fetchDeferredAppLinkData app " + FacebookSdk.getApplicationId() + ": "
                + (data == null ? "none" : data.targetUri));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                completionHandler.onDeferredAppLinkDataFetched(data);
            }
        });
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
