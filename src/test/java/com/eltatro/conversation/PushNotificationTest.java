/*
 * Feeds Firebase Messaging style RECEIVE broadcasts to the app and checks the notifications it
 * posts and the MainActivity intents their taps start. message() builds each broadcast, and
 * receive() sends it and runs every service it starts until that service stops itself. tap() fires
 * a notification's content PendingIntent and returns the started activity intent. Notifications
 * are looked up by tag and id 0 in the shadow NotificationManager.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.eltatro.v2vtranslate.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushNotificationTest extends AppTestCase {
    /**
     * Each call of message() pre-increments it, giving ids "0:1", "0:2" and so on. It is static,
     * so ids stay distinct for the whole run.
     */
    private static int s_MessageId;

    /**
     * A message as Play services hands it to the app for Firebase Messaging: the RECEIVE broadcast
     * with the message id, the data pairs and, when title is not null, a notification part.
     */
    private static Intent message(String title, String body, String tag, String... data) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("from", "/topics/platform_android")
                .putExtra("google.message_id", "0:" + ++s_MessageId);
        // data must hold key and value pairs, so its length must be even. An odd length throws on
        // the last key's missing value.
        for (int i = 0; i < data.length; i += 2) message.putExtra(data[i], data[i + 1]);
        if (title != null) {
            // The gcm.n extras form the notification part. The tag is added only when one is
            // given.
            message.putExtra("gcm.n.e", "1").putExtra("gcm.n.title", title).putExtra("gcm.n.body", body);
            if (tag != null) message.putExtra("gcm.n.tag", tag);
        }
        return message;
    }

    /**
     * Sends each message to the app; Android starts the services that the app's receiver asks
     * for, and each runs until it stops itself.
     */
    @SuppressWarnings("unchecked")
    private static ShadowNotificationManager receive(Intent... messages) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent message : messages) {
            app.sendBroadcast(message);
            idle();
            boolean delivered = false;
            // Drains every service start the broadcast caused. Starts without an explicit
            // component are skipped, since no class name can be loaded for them.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                if (start.getComponent() == null) continue;
                // Builds the named service with the start intent, creates it, and delivers the
                // start with flags 0 and startId 1.
                ServiceController<? extends Service> service = Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(start.getComponent().getClassName()), start).create().startCommand(0, 1);
                idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
                delivered = true;
            }
            // Fails when no service with a component ran for this message.
            assertTrue("The message reached no service of the app", delivered);
        }
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    /**
     * Taps the notification; returns the activity intent it starts.
     */
    private static Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent makes Robolectric record the activity start it causes.
        notification.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void eachNotificationOpensMainActivityWithItsOwnDataAndThePickerWhenAsked() throws Exception {
        ShadowNotificationManager notifications = receive(
                message("New languages", "Try them now", "spring", "show_lang_picker", "yes", "campaign", "spring"),
                message("Airport phrases", "", "weekly", "article", "airport-phrases", "campaign", "weekly"));

        // Notifications are found by the tag sent in gcm.n.tag and id 0.
        Notification spring = notifications.getNotification("spring", 0);
        assertEquals("New languages", shadowOf(spring).getContentTitle().toString());
        assertEquals("Try them now", shadowOf(spring).getContentText().toString());
        Intent weekly = tap(notifications.getNotification("weekly", 0));
        assertEquals(MainActivity.class.getName(), weekly.getComponent().getClassName());
        assertEquals("airport-phrases", weekly.getStringExtra("article"));
        assertEquals("weekly", weekly.getStringExtra("campaign"));
        // Each tap intent carries only its own message's data pairs, so the weekly one has no
        // show_lang_picker.
        assertNull(weekly.getStringExtra("show_lang_picker"));

        Intent opened = tap(spring);
        assertEquals("spring", opened.getStringExtra("campaign"));
        // Launching MainActivity with the spring intent, whose data asked for the picker, must
        // show the language list.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, opened).setup();
        idleFor(1000);
        assertNotNull(app.get().findViewById(R.id.chooseLangListView));
        // Closed, so that its work still under way ends with it.
        app.pause().stop().destroy();
    }

    @Test
    public void messageWithoutNotificationPartPostsNothing() throws Exception {
        // A null title adds no notification part, so nothing is posted even though data pairs
        // arrive.
        assertEquals(0, receive(message(null, null, null, "show_lang_picker", "true")).size());
    }

    @Test
    public void emptyTitleFallsBackToTheAppName() throws Exception {
        // An empty title is replaced by the app name.
        Notification notification = receive(message("", "Hello", null)).getNotification(0);
        assertEquals("Voice to Voice Translator", shadowOf(notification).getContentTitle().toString());
    }
}
