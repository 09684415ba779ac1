/*
 * Turns data-only Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * accepts a message with at least one data entry and passes it to showNotification. That method
 * ensures the notification channel exists on Android 8 and later, and builds the notification from
 * the title, message, image and goURL data entries. Tapping the notification opens IntroActivity
 * with the URL as the GO_URL extra. nextNotificationId keeps a counter in SharedPreferences so
 * each notification and its PendingIntent get fresh ids across process restarts.
 */
package com.welbelio.app.appstorymall.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.welbelio.app.appstorymall.R;
import com.welbelio.app.appstorymall.main.IntroActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private void showNotification(RemoteMessage remoteMessage) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // From Android 8, a notification posted to a channel that does not exist is not shown.
            // Creating a channel that already exists only updates its name and description, so
            // repeating this on every message is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "ChannerID";
                String CHANNEL_NAME = "ChannerName";
                String CHANNEL_DESCRIPTION = "ChannerDescription";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // Create Pending Intents.
            final String title = remoteMessage.getData().get("title");
            final String message = remoteMessage.getData().get("message");
            final String image = remoteMessage.getData().get("image");
            final String goUrl = remoteMessage.getData().get("goURL");
            final Intent intent = new Intent(this, IntroActivity.class);
            // IntroActivity copies this extra into the intent for the main screen.
            intent.putExtra("GO_URL", goUrl);

            // A fresh request code keeps each notification's PendingIntent separate, so
            // FLAG_UPDATE_CURRENT does not overwrite the GO_URL of an earlier notification.
            // nextNotificationId is called twice per message, so the request code and the
            // notification id differ, for example 5 and 6.
            final PendingIntent pendingIntent = PendingIntent.getActivity(this, nextNotificationId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Must equal the channel id created above, or the notification is posted to a missing
            // channel on Android 8 and later.
            String CHANNEL_ID = "ChannerID";
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);

            builder.setSmallIcon(R.mipmap.ic_small_app4)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_app))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setVibrate(new long[]{1000, 1000})
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setColor(Color.parseColor("#c10000"))
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            // download the picture shown in the expanded notification; without one the notification is posted plain
            try {
                // A missing or malformed image entry throws here. The catch below then skips the
                // big picture, and the notification is still posted.
                final URL url = new URL(image);
                final URLConnection conn = url.openConnection();
                final InputStream is = conn.getInputStream();
                final Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();

                final NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(builder);
                style.bigPicture(bm);

                builder.setStyle(style);
            } catch (Exception e) {
                Log.e("MessagingService", "notification picture error", e);
            }

            // Using a new id each time makes notifications stack instead of replacing one another.
            notificationManager.notify(nextNotificationId(), builder.build());
        } catch (Exception e) {
            // Any other failure is logged and the message produces no notification.
            Log.e("MessagingService", "setNotification error", e);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages without data entries, such as those with only a notification payload, are
        // ignored here.
        if (remoteMessage != null && remoteMessage.getData().size() >= 1) {
            showNotification(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        // The new token is not stored by this service.
        super.onNewToken(token);
    }

    /**
     * Reads lastKey (default 1), increments it and stores it with a synchronous commit, so the
     * first call returns 2 and the next returns 3.
     */
    public int nextNotificationId() {
        final SharedPreferences pref = getApplicationContext().getSharedPreferences("pushMap", MODE_PRIVATE);

        int lastNotificationId = pref.getInt("lastKey", 1);
        int nextId = lastNotificationId + 1;

        final SharedPreferences.Editor editor = pref.edit();
        editor.putInt("lastKey", nextId).commit();

        return nextId;
    }
}
