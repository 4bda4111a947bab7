/*
 * Stand-in for Google Play services' AdvertisingIdClient: the device's advertising id, one random
 * id made on first use and kept in the app's SharedPreferences.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class AdvertisingIdClient {

    public static class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    public static synchronized Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("gms_ads_identifier", Context.MODE_PRIVATE);
        String id = prefs.getString("adId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("adId", id).apply();
        }
        Log.d("AdvertisingIdClient", "advertising id " + id);
        return new Info(id);
    }
}
