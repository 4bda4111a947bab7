/*
 * A Firebase messaging service whose message and deletion callbacks only run the base handling.
 * The static subscribeTopic subscribes the device to every name in TOPICS. createNotification
 * turns a message's title, body and optional data "image" URL into a system notification with a
 * fixed id that opens AppActivity when tapped. checkIncomingIntentFromNotification reads the
 * "firebase_open" extra from an intent and hands it to native code through setFirstOpen.
 */
package org.cocos2dx.cpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import peldatec.R;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseNotification extends FirebaseMessagingService {
    /**
     * Same text as the extra key read in checkIncomingIntentFromNotification, which uses its own
     * literal rather than this field.
     */
    public final String FIREBASE_OPEN = "firebase_open";
    public final String FIREBASE_OPEN_MAIL_BOX = "mailbox";
    public final String FIREBASE_OPEN_LUCKY_WHEEL = "luckywheel";
    public final String FIREBASE_OPEN_PAYMENT = "payment";
    public final String FIREBASE_OPEN_PET = "pet";
    /**
     * Topics joined by subscribeTopic; it holds a single entry, so one subscription call is made.
     */
    private static final String TOPICS[] = {"global"};

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    public static void subscribeTopic() {
        for (String topic : TOPICS) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    private void createNotification(RemoteMessage remoteMessage) {

        // Returns without notifying when the message or its data map is null.
        if (remoteMessage == null || remoteMessage.getData() == null) return;

        //get info of message
        String appName = remoteMessage.getNotification().getTitle();
        if (appName == null || appName == "") {
            appName = getResources().getString(R.string.app_name);
        }

        String body = remoteMessage.getNotification().getBody();
        Log.i("FirebaseNotification", body);

        // The optional data entry "image" holds a picture URL; a missing entry becomes "", so the
        // later equals check needs no null test.
        String url_preview = remoteMessage.getData().get("image"); //is url thumbnail
        if (url_preview == null || url_preview == "") {
            url_preview = "";
        }
        Log.i("FirebaseNotification", url_preview);

        String soundFileUrl = remoteMessage.getNotification().getSound();
        soundFileUrl = soundFileUrl == null || soundFileUrl == "" ? "" : soundFileUrl;

        Log.i("FirebaseNotification", soundFileUrl);

        Log.e("dataChat", remoteMessage.getData().toString());

        // A constant id means each notification posted here replaces the previous one instead of
        // stacking beside it.
        final int notifyId = 0;
        Map<String, String> jsonData = remoteMessage.getData();
        // The whole data map is serialised to JSON only for the log line below.
        final String dataAsJson = new JSONObject(jsonData).toString();
        Log.e("FirebaseNotification", dataAsJson);

        final String fanpage = "";

        Context context = getBaseContext();
        final NotificationCompat.Builder notification = new NotificationCompat.Builder(context);


        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(body);
        notification.setStyle(bigStyle);

        Bitmap bitmapNotificationIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
        notification.setLargeIcon(bitmapNotificationIcon);
        notification.setSmallIcon(R.mipmap.ic_launcher);

        if (fanpage != "") {
            notification.setContentTitle(fanpage);
        }

        //big picture
        if (!url_preview.equals("")) {
            Bitmap bitmap = null;

            URL url = null;
            try {
                url = new URL(url_preview);
                // Downloads and decodes the picture; any failure, such as a malformed URL, an I/O
                // error or content that is not a stream, leaves bitmap null.
                bitmap = BitmapFactory.decodeStream((InputStream) url.getContent());
            } catch (Exception e) {
            }

            if (bitmap != null) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle
                        .bigPicture(bitmap)
                        .setSummaryText(body);

                // Replaces the big-text style set earlier, moving the body into the summary; when
                // decoding failed, the big-text style stays.
                notification.setStyle(bigPictureStyle);
            }
        }

        Intent intent = new Intent(this, AppActivity.class);
        // FLAG_ONE_SHOT lets this pending intent fire only once; request code 0 is shared by every
        // notification built here.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        notification.setContentIntent(pendingIntent);

        Notification myNotification = notification.build();

        // Vibration, sound and lights defaults are OR-ed onto the already built notification,
        // keeping any default flags it already has.
        myNotification.defaults |= Notification.DEFAULT_VIBRATE;
        myNotification.defaults |= Notification.DEFAULT_SOUND;
        myNotification.defaults |= Notification.DEFAULT_LIGHTS;

        final NotificationManager notificationManger = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManger.notify(notifyId, myNotification);
    }

    /**
     * Only a non-null "firebase_open" string extra reaches setFirstOpen; intents without extras or
     * without that key are ignored.
     */
    public static void checkIncomingIntentFromNotification(Intent intent) {
        final Bundle data = intent.getExtras();
        if (data != null) {
            String open = data.getString("firebase_open");
            if (open != null) {
                Log.e("devlog1", "Open: " + open);
                setFirstOpen(open);
            }
        }
    }

    public static native void setFirstOpen(final String open);
}
