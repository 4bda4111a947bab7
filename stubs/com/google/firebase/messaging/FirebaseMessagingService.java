/*
 * Stand-in for Google's FirebaseMessagingService (not part of this project): the service a push
 * message is handed to. The base handlers log what they receive.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class FirebaseMessagingService extends Service {
    private static final String TAG = "FirebaseMessaging";

    public void onMessageReceived(RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Log.i(TAG, "onMessageReceived data " + remoteMessage.getData()
                + (notification == null ? "" : ", notification " + notification.getTitle() + ": " + notification.getBody()));
    }

    public void onDeletedMessages() {
        Log.i(TAG, "onDeletedMessages");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
