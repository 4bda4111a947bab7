/*
 * Keeps the tracking SDK's ids, their expiry times and a set of per-install strings and flags in
 * one private SharedPreferences file. The sdkId/privateKey, deviceId and deviceId4Ads pairs are
 * cached in volatile fields. Each pair's load method must run before its getters, or they return
 * "" and 0. Each setter updates the cache and then queues the write with apply(), so a read right
 * after a set sees the new value before the disk write ends. The other values are read from or
 * written to the preferences on every call, with no cache. getOAuthCode reads a second file,
 * "zalosdk_session", that this class never writes.
 */
package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.util.UUID;

/**
 * What BaseAppInfo keeps between runs, in the SharedPreferences file PREFS_NAME. The ids and their
 * expiries are read into memory by the load methods and written through by the setters.
 */
public class BaseAppInfoStorage {

    /**
     * Every key below lives in this one file, so renaming it would leave the ids stored by
     * existing installs unread.
     */
    public static final String PREFS_NAME = "zdt_storage";

    private final Context context;
    private final SharedPreferences prefs;

    /**
     * The cached copies start as "" and 0, so getters called before any load return empty values,
     * never null. Volatile lets a getter on another thread see what a load or setter wrote.
     */
    private volatile String sdkId = "";
    private volatile String privateKey = "";
    private volatile String deviceId = "";
    private volatile long deviceIdExpiredTime;
    private volatile String deviceId4Ads = "";
    private volatile long deviceId4AdsExpiredTime;

    public BaseAppInfoStorage(Context context) {
        // Keeping the application context rather than the one passed in means this object never
        // holds on to an activity for its lifetime.
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Must run before getSDKId or getPrivateKey return stored values; a missing key reads as "".
     */
    public void loadSDKId() {
        sdkId = prefs.getString("sdkId", "");
        privateKey = prefs.getString("privateKey", "");
    }

    public String getSDKId() {
        return sdkId;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * Both values go through one editor, so the pair is written together; apply() returns before
     * the disk write, but the cached fields are already updated.
     */
    public void setSDKId(String sdkId, String privateKey) {
        this.sdkId = sdkId;
        this.privateKey = privateKey;
        prefs.edit().putString("sdkId", sdkId).putString("privateKey", privateKey).apply();
    }

    public void loadDeviceId() {
        deviceId = prefs.getString("deviceId", "");
        // A missing expiry reads as 0, which is earlier than any current time in milliseconds.
        deviceIdExpiredTime = prefs.getLong("deviceIdExpiredTime", 0);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getDeviceIdExpiredTime() {
        return deviceIdExpiredTime;
    }

    public void setDeviceId(String deviceId, long expiredTime) {
        this.deviceId = deviceId;
        this.deviceIdExpiredTime = expiredTime;
        prefs.edit().putString("deviceId", deviceId).putLong("deviceIdExpiredTime", expiredTime).apply();
    }

    public void loadDeviceId4Ads() {
        deviceId4Ads = prefs.getString("deviceId4Ads", "");
        deviceId4AdsExpiredTime = prefs.getLong("deviceId4AdsExpiredTime", 0);
    }

    public String getDeviceId4Ads() {
        return deviceId4Ads;
    }

    public long getDeviceId4AdsExpiredTime() {
        return deviceId4AdsExpiredTime;
    }

    /**
     * Despite its name, the deviceId parameter is the ads id: it fills the deviceId4Ads pair, not
     * the deviceId one.
     */
    public void setDeviceId4Ads(String deviceId, long expiredTime) {
        this.deviceId4Ads = deviceId;
        this.deviceId4AdsExpiredTime = expiredTime;
        prefs.edit().putString("deviceId4Ads", deviceId).putLong("deviceId4AdsExpiredTime", expiredTime).apply();
    }

    public String getSDKVersion() {
        // Comes from the SDK's constant, not from the preferences file.
        return Constant.VERSION;
    }

    public String getDistributionSource() {
        return prefs.getString("distributionSource", "");
    }

    public void setDistributionSource(String source) {
        prefs.edit().putString("distributionSource", source).apply();
    }

    public String getLoginChannel() {
        return prefs.getString("loginChannel", "");
    }

    public void setLoginChannel(String channel) {
        prefs.edit().putString("loginChannel", channel).apply();
    }

    public String getAppUser() {
        return prefs.getString("appUser", "");
    }

    public void setAppUser(String appUser) {
        prefs.edit().putString("appUser", appUser).apply();
    }

    public String getAppUTMSource() {
        return prefs.getString("utmSource", "");
    }

    public void setAppUTMSource(String source) {
        prefs.edit().putString("utmSource", source).apply();
    }

    /** The signed-in account's oauth code, kept by the sign-in SDK in its session; "" when none. */
    public String getOAuthCode() {
        return context.getSharedPreferences("zalosdk_session", Context.MODE_PRIVATE).getString("code", "");
    }

    /** A random id this install makes once and keeps. */
    public synchronized String getSelfId() {
        // The method is synchronized so that two callers that both read "" cannot each create and
        // store a different id. After the first call, later calls return the same stored UUID
        // until the preferences are cleared.
        String selfId = prefs.getString("selfId", "");
        if (selfId.isEmpty()) {
            selfId = UUID.randomUUID().toString();
            prefs.edit().putString("selfId", selfId).apply();
        }
        return selfId;
    }

    /** True when the app came with the system image. */
    public boolean ispreInstalled() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public int getIsGuestCertificated() {
        // This class only reads isGuestCertificated, isProtected and guestDeviceId; absent keys
        // give 0 or "".
        return prefs.getInt("isGuestCertificated", 0);
    }

    public int getIsProtected() {
        return prefs.getInt("isProtected", 0);
    }

    public String getGuestDeviceId() {
        return prefs.getString("guestDeviceId", "");
    }

    public String getVersionCheck() {
        return prefs.getString("versionCheck", "");
    }

    public void setVersionCheck(String version) {
        prefs.edit().putString("versionCheck", version).apply();
    }

    public long getTrackingAppInstallExpireTime() {
        // Reads 0 when never set, so AppTracker's check against the current time lets the first
        // run post. The stored value is an absolute time in milliseconds, not a duration.
        return prefs.getLong("trackingAppInstallExpireTime", 0);
    }

    public void setTrackingAppInstallExpireTime(long time) {
        prefs.edit().putLong("trackingAppInstallExpireTime", time).apply();
    }
}
