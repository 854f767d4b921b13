/*
 * Robolectric tests of how MainActivity handles volume keys, the music stream volume at start and
 * stop, connectivity broadcasts and the remote config fetched at launch. The helpers get the
 * AudioManager from the Robolectric application and call onKeyDown directly. publish writes config
 * values as a JSON map to a temp file and puts its path in the remote.config.template system
 * property, which the tests treat as the published config. The @After hook clears that property
 * again. A connectivity change is simulated by broadcasting CONNECTIVITY_ACTION and then draining
 * the looper.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.vending.billing.BillingServiceStandIn;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.conversation.utils.PurchasesUtils;
import com.eltatro.conversation.utils.SharedData;
import com.eltatro.v2vtranslate.R;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Volume keys, connectivity changes and remote config.
 */
public class DeviceTest extends AppTestCase {

    /**
     * Looks the service up on each call instead of caching it, so every test gets the service of
     * its own application.
     */
    private static AudioManager audio() {
        return RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    }

    /**
     * The music stream is the only stream these tests check.
     */
    private static int music() {
        return audio().getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    /**
     * Skips normal key dispatch and passes a fresh ACTION_DOWN event straight to the activity. The
     * result says whether the activity consumed the key, and the tests expect true even when the
     * volume cannot move.
     */
    private static boolean press(MainActivity activity, int keyCode) {
        return activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void volumeKeysMoveTheMusicStreamOneStepWithinItsRange() {
        MainActivity activity = launch();
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting one step below the maximum means one up press reaches max and a second press
        // shows the clamp.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);

        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, music());
        // At the maximum, an up press is still consumed and the volume stays at max.
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(max, music());
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(max - 1, music());

        // The lower bound: from 0, a down press is consumed and the volume stays at 0.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        assertTrue(press(activity, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(0, music());
    }

    @Test
    public void startRaisesALowVolumeToHalfLeavesAHigherOneAndStopRestoresIt() {
        int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Volume 1 is below half, so setup (create, start, resume) is expected to raise it to max
        // / 2. With a maximum of 15, for example, integer division gives 7.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(max / 2, music());

        // Stopping brings back the volume that was in place before the raise, which is 1.
        app.pause().stop();
        assertEquals(1, music());

        // For any maximum of 2 or more, max - 1 is at least half, so the next start must leave it
        // as it is.
        audio().setStreamVolume(AudioManager.STREAM_MUSIC, max - 1, 0);
        app.start().resume();
        assertEquals(max - 1, music());
    }

    /**
     * Stays null until the first publish in a test creates it. Later publish calls overwrite the
     * same file, which the property already points at.
     */
    private File m_Template;

    @After
    public void dropTemplate() {
        // Runs after every test so that one test's template cannot feed the config fetched in the
        // next. The temp file itself is not deleted.
        System.clearProperty("remote.config.template");
    }

    /**
     * Publishes remote config values, given as keys each followed by its value.
     */
    private void publish(String... keysAndValues) throws Exception {
        if (m_Template == null) {
            m_Template = File.createTempFile("remote-config", ".json");
            System.setProperty("remote.config.template", m_Template.getPath());
        }
        Map<String, String> template = new HashMap<>();
        // Arguments are read in pairs. An odd count throws ArrayIndexOutOfBoundsException on the
        // last key, and a repeated key keeps its later value.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            template.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Written as a JSON object of string to string, so structured values such as
        // language_items stay JSON text inside a string value.
        Files.write(m_Template.toPath(), new Gson().toJson(template).getBytes(StandardCharsets.UTF_8));
    }

    private static void connectivityChanges(MainActivity activity) {
        // Sent through the activity's context, and the looper is drained afterwards so receivers
        // have run before the test asserts anything.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void launchFetchesRemoteConfigCachedEightHoursAndUsesTheNewValues() throws Exception {
        List<List<String>> detailQueries = new ArrayList<>();
        // The billing override records the product id list of every getSkuDetails query and then
        // defers to the normal behaviour. This lets the test wait until the store is asked about
        // the fetched Ukrainian subscription id.
        StartApp.useBillingService(new BillingServiceStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                detailQueries.add(skusBundle.getStringArrayList("ITEM_ID_LIST"));
                return super.getSkuDetails(apiVersion, packageName, type, skusBundle);
            }
        });
        // Three languages are published, one of them Welsh with no tts_code, plus subscription ids
        // for all languages and for uk-UA.
        publish("language_items", "[{\"short_code\":\"en\",\"long_code\":\"en-GB\",\"tts_code\":\"en-GB\",\"name\":\"English - UK\"},"
                        + "{\"short_code\":\"uk\",\"long_code\":\"uk-UA\",\"tts_code\":\"uk-UA\",\"name\":\"Ukrainian\"},"
                        + "{\"short_code\":\"cy\",\"long_code\":\"cy-GB\",\"name\":\"Welsh\"}]",
                "subscription_purchase_ids", "{\"all_languages\":{\"current\":\"all_languages_12m\",\"allowed\":[\"all_languages_12m\"]},"
                        + "\"uk-UA\":{\"current\":\"lang_uk_ua_12m\",\"allowed\":[\"lang_uk_ua_12m\"]}}");
        MainActivity activity = launchReady();
        // Waits until the most recent query includes lang_uk_ua_12m, which is the sign that the
        // fetched subscription ids are in use.
        idleUntil(() -> !detailQueries.isEmpty() && detailQueries.get(detailQueries.size() - 1).contains("lang_uk_ua_12m"));

        assertTrue(FirebaseRemoteConfigUtils.instance().getLanguageMap().containsKey("cy-GB"));
        assertEquals("lang_uk_ua_12m", PurchasesUtils.getSkuSubscriptionForCode("uk-UA"));
        // Ukrainian has its own subscription id, and it is reported as not available.
        assertFalse(SharedData.instance().isLanguageAvailable("uk-UA"));

        // Within eight hours a change is not fetched.
        publish("language_items", "[{\"short_code\":\"en\",\"long_code\":\"en-GB\",\"tts_code\":\"en-GB\",\"name\":\"English - UK\"},"
                + "{\"short_code\":\"uk\",\"long_code\":\"uk-UA\",\"tts_code\":\"uk-UA\",\"name\":\"Ukrainian\"}]", "subscription_purchase_ids", "{}");
        connectivityChanges(activity);
        // cy-GB is still present, so the values cached at launch are in use, not the republished
        // list that drops Welsh.
        assertTrue(FirebaseRemoteConfigUtils.instance().getLanguageMap().containsKey("cy-GB"));
    }

    /**
     * A fetched config with no equivalent codes and without Ukrainian: the history still lists a
     * conversation held in Ukrainian.
     */
    @Test
    public void fetchedConfigWithoutEquivalentCodesStillListsConversationsInUnlistedLanguages() throws Exception {
        // The conversation is stored before launch, so it is already in the database when the
        // history loads.
        HistoryTest.store(new Date(System.currentTimeMillis() - HistoryTest.HOUR), "hello", "привіт");
        // The published language list leaves out uk-UA, the language of the stored conversation,
        // and the equivalent codes value is an empty string.
        publish("language_items", "[{\"short_code\":\"en\",\"long_code\":\"en-GB\",\"tts_code\":\"en-GB\",\"name\":\"English - UK\"},"
                + "{\"short_code\":\"de\",\"long_code\":\"de-DE\",\"tts_code\":\"de-DE\",\"name\":\"German\"}]",
                "equivalent_language_long_codes", "");

        MainActivity activity = launchReady();
        // uk-UA disappearing from the language map marks the moment the fetched list has replaced
        // the one in use before.
        idleUntil(() -> !FirebaseRemoteConfigUtils.instance().getLanguageMap().containsKey("uk-UA"));
        activity.findViewById(R.id.titleBarIcon).performClick();
        idleFor(1000);

        // The row still appears even though its language is missing from the config.
        assertEquals("hello", HistoryTest.rowText(activity, 0));
    }

    @Test
    public void connectivityChangeRecordsTheNetworkType() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = app.get();
        // Right after setup the private field, read by reflection, is expected to hold WIFI.
        assertEquals("WIFI", field(activity, "m_LastConnectionType"));

        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // Replaces the active network with a mobile one. The field then holds LTE, the third
        // argument, not the type name MOBILE.
        shadowOf(connectivity).setActiveNetworkInfo(StartApp.network(ConnectivityManager.TYPE_MOBILE, "MOBILE", "LTE"));
        connectivityChanges(activity);
        assertEquals("LTE", field(activity, "m_LastConnectionType"));
    }
}
