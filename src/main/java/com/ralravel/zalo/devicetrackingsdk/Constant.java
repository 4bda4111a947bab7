/*
 * Holds fixed strings used across the SDK: a log tag, a version string, relative API paths for the
 * OAuth, app, SDK, ads and hardware id endpoints, and the tracking base URL and key.
 */
package com.ralravel.zalo.devicetrackingsdk;

public class Constant {
    public static final String LOG_TAG = "ZDK";
    public static final String VERSION = "2.3.01.3";
    public static final String API_OAUTH_STATS = "/oauth/mobile/android";
    public static final String API_APP_TRACKING_ID_URL = "/apps/mobile/explore/android";
    public static final String API_SDK_ID_URL = "/sdk/mobile/android";
    public static final String API_TRACKING_ID_URL = "/apps/mobile/android";
    public static final String API_DEVICE_ID_4ADS = "/zaid/mobile/android";
    public static final String API_HARDWARE_ID_URL = "/id/mobile/android";


    public static final String TRK_BASE_URL = "https://tracking.example";
    public static final String TRK_SECRECT_KEY = "YOUR_TRACKING_SECRET_KEY";
}
