/*
 * Stand-in for Google's FirebaseApp (Firebase's shared app state, not part of this project). It
 * keeps the application context that the other Firebase stand-ins store their per-install data
 * in; FirebaseAnalytics.getInstance hands it over when the app first reaches Firebase.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static Context applicationContext;

    public static void initializeApp(Context context) {
        applicationContext = context.getApplicationContext();
    }

    /**
     * The application context, or null before any Firebase part was given one.
     */
    public static Context getApplicationContext() {
        return applicationContext;
    }
}
