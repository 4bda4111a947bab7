/*
 * Stand-in for the Facebook SDK's FacebookSdk (the Facebook service can't be reached here).
 * sdkInitialize reads the app id from the manifest meta-data com.facebook.sdk.ApplicationId.
 */
package com.facebook;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class FacebookSdk {
    static final String TAG = "FacebookSdk";
    private static String applicationId;

    public static void sdkInitialize(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object id = info.metaData == null ? null : info.metaData.get("com.facebook.sdk.ApplicationId");
            applicationId = id == null ? null : id.toString();
        } catch (PackageManager.NameNotFoundException e) {
            applicationId = null;
        }
        Log.d(TAG, "sdkInitialize app id " + applicationId);
    }

    public static String getApplicationId() {
        return applicationId;
    }
}
