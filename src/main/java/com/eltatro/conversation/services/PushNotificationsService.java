/*
 * Turns an incoming push message into a system notification that opens MainActivity.
 * onMessageReceived copies the message's data entries into the launch intent's extras and wraps
 * the intent in a pending intent. sendNotification then builds the notification from the message's
 * notification part and posts it. A message that lacks a data map or a notification part shows
 * nothing.
 */
package com.eltatro.conversation.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.eltatro.conversation.MainActivity;
import com.eltatro.v2vtranslate.R;

import java.util.Map;

public class PushNotificationsService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return;
        Map<String, String> data = remoteMessage.getData();
        if (data == null) return;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) return;
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the top and finishes the activities above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each data value is put as a String extra under its own key.
        for (String key : data.keySet()) {
            intent.putExtra(key, data.get(key));
        }
        // Extras are no part of an intent's identity, so each message takes its own request code
        // (from its message id) and gets its own pending intent, which can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, String.valueOf(remoteMessage.getMessageId()).hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT);

        sendNotification(notification, pendingIntent);
    }

    private void sendNotification(RemoteMessage.Notification messageBody, PendingIntent pendingIntent) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        String title = messageBody.getTitle();
        // An empty or missing title falls back to the app name; an empty body leaves the text
        // unset.
        notificationBuilder.setContentTitle(TextUtils.isEmpty(title) ? getResources().getString(R.string.app_name) : title);
        String text = messageBody.getBody();
        if (!TextUtils.isEmpty(text)) {
            notificationBuilder.setContentText(text);
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under id 0, so an untagged message replaces the last untagged
        // one, and a tagged message replaces only the last one with the same tag.
        if (TextUtils.isEmpty(messageBody.getTag())) {
            notificationManager.notify(0, notificationBuilder.build());
        } else {
            notificationManager.notify(messageBody.getTag(), 0, notificationBuilder.build());
        }
    }
}
