package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.eltatro.conversation.services.PushNotificationsService;
import com.eltatro.v2vtranslate.R;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushNotificationTest extends AppTestCase {

    /**
     * A message as Firebase Cloud Messaging delivers it: data pairs and, when title is not null,
     * a notification part.
     */
    private static RemoteMessage message(String title, String body, String tag, String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        if (title != null) {
            bundle.putString("gcm.n.e", "1");
            bundle.putString("gcm.n.title", title);
            bundle.putString("gcm.n.body", body);
            if (tag != null) bundle.putString("gcm.n.tag", tag);
        }
        return new RemoteMessage(bundle);
    }

    private static ShadowNotificationManager receive(RemoteMessage... messages) {
        PushNotificationsService service = Robolectric.buildService(PushNotificationsService.class).create().get();
        for (RemoteMessage message : messages) service.onMessageReceived(message);
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
    }

    @Test
    public void notificationOpensMainActivityWithTheDataAndShowsThePicker() {
        ShadowNotificationManager notifications = receive(message("New languages", "Try them now", null, "show_lang_picker", "true"));

        Notification notification = notifications.getNotification(0);
        assertEquals("New languages", shadowOf(notification).getContentTitle().toString());
        assertEquals("Try them now", shadowOf(notification).getContentText().toString());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("true", opened.getStringExtra("show_lang_picker"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        idleFor(1000);
        assertNotNull(activity.findViewById(R.id.chooseLangListView));
    }

    @Test
    public void messageWithoutNotificationPartPostsNothing() {
        assertEquals(0, receive(message(null, null, null, "show_lang_picker", "true")).size());
    }

    @Test
    public void emptyTitleFallsBackToTheAppName() {
        Notification notification = receive(message("", "Hello", null)).getNotification(0);
        assertEquals("Voice to Voice Translator", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void taggedNotificationReplacesOnlyTheOneWithItsTag() {
        ShadowNotificationManager notifications = receive(message("First A", "", "a"), message("First B", "", "b"),
                message("Second A", "", "a"));

        assertEquals(2, notifications.size());
        assertEquals("Second A", shadowOf(notifications.getNotification("a", 0)).getContentTitle().toString());
        assertEquals("First B", shadowOf(notifications.getNotification("b", 0)).getContentTitle().toString());
    }
}
