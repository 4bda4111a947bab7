package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;

import com.ralravel.zalo.zalosdk.core.helper.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;

import org.json.JSONObject;

/**
 * Tracks the app's install once per expiry. It works on the thread that creates it (BaseAppInfo's
 * HandlerThread): when the kept expiry has passed it posts BaseAppInfo's tracking data to the
 * tracking server and keeps the next expiry from the answer.
 */
public class AppTracker {

    /** When true, BaseAppInfo checks the server's config version after each load. */
    public static boolean NEW_API_APPTRACKER = true;

    private final BaseAppInfoStorage storage;
    private final String appID;
    private final BaseAppInfo appInfo;

    public AppTracker(Context context, BaseAppInfoStorage storage, String appID, BaseAppInfo appInfo) {
        this.storage = storage;
        this.appID = appID;
        this.appInfo = appInfo;
        trackAppInstall();
    }

    private void trackAppInstall() {
        if (storage.getTrackingAppInstallExpireTime() > System.currentTimeMillis()) {
            return;
        }
        try {
            String pl = "android";
            String sdkId = storage.getSDKId();
            String data = appInfo.prepareTrackingData().toString();
            String ts = String.valueOf(System.currentTimeMillis());
            String[] params = {"pl", "appId", "sdkId", "data", "ts"};
            String[] values = {pl, appID, sdkId, data, ts};
            String sig = Utils.getSignature(Constant.TRK_BASE_URL, Constant.API_TRACKING_ID_URL, params, values,
                    Constant.TRK_SECRECT_KEY);

            HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
                    Constant.TRK_BASE_URL + Constant.API_TRACKING_ID_URL);
            for (int i = 0; i < params.length; i++) {
                request.addParams(params[i], values[i]);
            }
            request.addParams("sig", sig);

            JSONObject resp = request.getJSON();
            if (resp == null) {
                Log.v("track app install: no answer");
                return;
            }
            Log.v("track app install response " + resp);
            if (resp.getInt("error") == 0) {
                long expiredTime = resp.getJSONObject("data").optLong("expiredTime");
                storage.setTrackingAppInstallExpireTime(System.currentTimeMillis() + expiredTime);
            }
        } catch (Exception e) {
            Log.e(e);
        }
    }
}
