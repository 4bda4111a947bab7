/*
 * Stand-in for Google's FirebaseInstanceIdService (not part of this project): the service told
 * when the install's token changes. The base handler logs the call.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
        Log.i("FirebaseInstanceId", "onTokenRefresh");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
