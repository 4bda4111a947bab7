package com.ralravel.zalo.devicetrackingsdk;

/**
 * Hears the server's answer to BaseAppInfo.submitAppUserData (error 0 = kept).
 */
public interface AppUserDataCallback {
    void onResult(int error, String message);
}
