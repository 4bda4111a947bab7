/*
 * Stand-in for the cocos2d-x engine's Cocos2dxHelper (the engine is not part of this project).
 * There is no GL thread: runOnGLThread runs its tasks in order on the main looper. Values set for
 * the game are kept in the app's SharedPreferences, as the engine keeps them.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Cocos2dxHelper {
    public static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static final String TAG = "Cocos2dxHelper";

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void runOnGLThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void setBoolForKey(String key, boolean value) {
        Log.d(TAG, "setBoolForKey " + key + " = " + value);
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void setStringForKey(String key, String value) {
        Log.d(TAG, "setStringForKey " + key + " = " + value);
        getPreferences().edit().putString(key, value).apply();
    }

    private static SharedPreferences getPreferences() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
