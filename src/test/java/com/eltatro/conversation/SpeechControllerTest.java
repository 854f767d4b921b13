/*
 * Runs the speak, translate and speak loop of MainActivity from end to end. ShadowSpeechRecognizer
 * handles recognition, GoogleTtsEngine handles speech, and translation goes to the endpoint set
 * through a system property. A press and release on a half starts recognition in that half's
 * language, and recognize() delivers the heard text. The app then translates it into the other
 * half's language, shows both texts, speaks the translation and stores the pair in the
 * SpeechDatabaseHelper conversation history. Other tests cover language fallback, no network, no
 * match, a failed translation, equal languages, the read button, languages without speech,
 * stopping speech and a missing speech engine.
 */
package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.conversation.models.LanguageItem;
import com.eltatro.conversation.utils.FirebaseRemoteConfigUtils;
import com.eltatro.v2vtranslate.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.tts.GoogleTtsEngine;
import com.google.cloud.translate.TranslationServerStandIn;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;


import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class SpeechControllerTest extends AppTestCase {

    @Test
    public void speechIsRecognizedTranslatedSpokenAndStored() throws Exception {
        MainActivity activity = launchReady();

        pressAndRelease(activity, R.id.bottom_view);
        // The bottom half listens in the bottom language, English (UK), as en-GB.
        assertEquals("en-GB", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognize("good morning");
        // The translation arrives asynchronously, so the test waits for the top text to fill.
        idleUntil(() -> text(activity, R.id.top_translated_text).length() > 0);

        assertEquals("good morning", text(activity, R.id.bottom_translated_text));
        // Bottom English is translated into the default top language, Ukrainian, which the uk-UA
        // engine then speaks.
        assertEquals("добрий ранок", text(activity, R.id.top_translated_text));
        TextToSpeech ukrainian = engineFor("uk-UA");
        assertEquals("добрий ранок", lastSpoken(ukrainian));
        SpeechDatabaseHelper database = SpeechDatabaseHelper.getInstance(activity);
        List<Conversation> conversations = database.getConversations();
        assertEquals(1, conversations.size());
        // Reloads the conversation by id to read its history items.
        Conversation conversation = database.getConversation(conversations.get(0).id);
        assertEquals(1, conversation.historyItems.size());
        assertEquals("good morning", conversation.historyItems.get(0).text);
        assertEquals("добрий ранок", conversation.historyItems.get(0).translatedText);
        assertEquals("en-GB", conversation.historyItems.get(0).langFrom.longCode);

        // A second phrase, a while later, lands in the same conversation, which now ends with it.
        finishSpeaking(ukrainian);
        // The pause makes the second item's time later than the first, as asserted below.
        Thread.sleep(1000);
        pressAndRelease(activity, R.id.bottom_view);
        recognize("thanks friend");
        idleUntil(() -> text(activity, R.id.top_translated_text).equals("дякую друг"));
        assertEquals(1, database.getConversations().size());
        Conversation continued = database.getConversation(conversation.id);
        assertEquals(2, continued.historyItems.size());
        // The conversation's endTime equals its newest item's time.
        assertEquals(continued.historyItems.get(1).time, continued.endTime);
        assertTrue(continued.endTime.after(continued.historyItems.get(0).time));

        // After the top language changes in the picker, the next phrase starts a new conversation.
        finishSpeaking(ukrainian);
        // Switches the top language through the picker to English - UK.
        activity.findViewById(R.id.btn_top_language_panel).performClick();
        idleFor(1000);
        rowWithText(activity.findViewById(R.id.chooseLangListView), "English - UK").performClick();
        idleFor(1000);
        assertEquals("English - UK", text(activity, R.id.btn_top_language));
        pressAndRelease(activity, R.id.bottom_view);
        recognize("hello");
        // A changed language pair must create a second conversation.
        idleUntil(() -> database.getConversations().size() == 2);
    }

    @Test
    public void storedLanguageNoLongerListedFallsBackToAListedOneThatIsStoredAndHeard() throws Exception {
        // The stored top language, cy-GB, is not listed in the available set.
        setLanguages("cy-GB", "en-GB");
        MainActivity activity = launchReady();

        // Reads the code the app stored for the top half and looks up its item in the
        // remote-config language map.
        String top = PreferenceManager.getDefaultSharedPreferences(activity).getString("key.preferences.lang.code.top", null);
        LanguageItem fallback = FirebaseRemoteConfigUtils.instance().getLanguageMap().get(top);
        assertEquals(fallback.name, text(activity, R.id.btn_top_language));

        pressAndRelease(activity, R.id.top_view);
        // Recognition on the top half uses the fallback's long code.
        assertEquals(fallback.longCode, shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognize("hello");
        idleUntil(() -> text(activity, R.id.top_translated_text).equals("hello"));
        SpeechDatabaseHelper database = SpeechDatabaseHelper.getInstance(activity);
        // The phrase heard in the fallback language is stored as a conversation.
        idleUntil(() -> database.getConversations().size() == 1);
    }

    @Test
    public void withoutNetworkPressShowsErrorAndRecognizesNothing() {
        MainActivity activity = launchReady();
        // A null active network means no connection.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        pressAndRelease(activity, R.id.bottom_view);
        idle();

        assertEquals("No internet connection.", shownError(activity));
        // No recognizer intent was issued.
        assertNull(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent());
    }

    @Test
    public void nothingRecognizedShowsHint() {
        MainActivity activity = launchReady();

        pressAndRelease(activity, R.id.bottom_view);
        // Reports that nothing matched the speech.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idleFor(600);

        // The hint replaces the bottom text, and the top text is left empty.
        assertEquals(activity.getString(R.string.no_text_recognize_hint), text(activity, R.id.bottom_translated_text));
        assertEquals("", text(activity, R.id.top_translated_text));
    }

    @Test
    public void emptyTranslationShowsProblemAndNextPressWorks() throws Exception {
        MainActivity activity = launchReady();

        pressAndRelease(activity, R.id.bottom_view);
        // A whitespace-only result must end in the translation problem error and leave the bottom
        // text empty.
        recognize(" ");
        idleUntil(() -> activity.getString(R.string.translation_problem).equals(shownError(activity)));
        assertEquals("", text(activity, R.id.bottom_translated_text));

        // After that error, the next press translates normally.
        pressAndRelease(activity, R.id.bottom_view);
        recognize("hello");
        idleUntil(() -> text(activity, R.id.top_translated_text).equals("привіт"));
    }

    @Test
    public void invalidApiKeyForcesRemoteConfigFetchAndItsKeyIsUsed() throws Exception {
        // The server is built with server-key, and the template gives remote config that same key.
        TranslationServerStandIn server = new TranslationServerStandIn("server-key");
        File template = File.createTempFile("remote-config", ".json");
        Files.write(template.toPath(), "{\"google_translate_api_key\":\"server-key\"}".getBytes(StandardCharsets.UTF_8));
        // Points translation requests at the local server.
        System.setProperty("google.translate.base.url", server.baseUrl());
        try {
            MainActivity activity = launchReady();
            // Set only after launchReady(), so the first request still runs with the key the app
            // started with and fails.
            System.setProperty("remote.config.template", template.getPath());

            pressAndRelease(activity, R.id.bottom_view);
            recognize("good morning");
            idleUntil(() -> activity.getString(R.string.translation_problem).equals(shownError(activity)));
            // The failure must lead to a remote config fetch that yields server-key.
            idleUntil(() -> FirebaseRemoteConfig.getInstance().getString("google_translate_api_key").equals("server-key"));

            pressAndRelease(activity, R.id.bottom_view);
            recognize("good morning");
            idleUntil(() -> text(activity, R.id.top_translated_text).equals("добрий ранок"));
        } finally {
            System.clearProperty("remote.config.template");
            server.stop();
        }
    }

    @Test
    public void equalShortCodesSpeakAndStoreTheTextWithoutRequest() throws Exception {
        setLanguages("en-GB", "en-GB");
        // No server is started at this base URL, so passing checks show the text was used without
        // a translation request.
        System.setProperty("google.translate.base.url", "http://127.0.0.1:9/");
        MainActivity activity = launchReady();

        pressAndRelease(activity, R.id.bottom_view);
        recognize("hello");
        idleUntil(() -> text(activity, R.id.top_translated_text).equals("hello"));

        assertEquals("hello", lastSpoken(engineFor("en-GB")));
        SpeechDatabaseHelper database = SpeechDatabaseHelper.getInstance(activity);
        idleUntil(() -> database.getConversations().size() == 1);
        // The stored conversation's translated text is the heard text itself.
        assertEquals("hello", database.getConversations().get(0).firstTranslatedText);
    }

    /**
     * Returns the last utterance the engine got, or null when it has spoken nothing.
     */
    private static String lastSpoken(TextToSpeech engine) {
        List<String> spoken = GoogleTtsEngine.spoken(engine);
        return spoken.isEmpty() ? null : spoken.get(spoken.size() - 1);
    }

    /**
     * Launches, speaks one phrase into the bottom half, and waits until the top shows the expected
     * translation.
     */
    private static MainActivity translated(String heard, String translation) throws Exception {
        MainActivity activity = launchReady();
        pressAndRelease(activity, R.id.bottom_view);
        recognize(heard);
        idleUntil(() -> text(activity, R.id.top_translated_text).equals(translation));
        return activity;
    }

    @Test
    public void readButtonSpeaksTheHalfAgain() throws Exception {
        MainActivity activity = translated("hello", "привіт");
        TextToSpeech ukrainian = engineFor("uk-UA");
        // Ends the automatic utterance before the read button is tapped.
        finishSpeaking(ukrainian);

        activity.findViewById(R.id.btn_top_read).performClick();

        // Two utterances: the automatic one and the one from the read button.
        assertEquals(2, GoogleTtsEngine.spoken(ukrainian).size());
        assertEquals("привіт", lastSpoken(ukrainian));
    }

    @Test
    public void languageWithoutSpeechShowsBubbleThatHidesAfterFiveSecondsOrOnTap() {
        // sw-KE as top language has no speech, so its bubble shows at launch and hides after five
        // seconds.
        setLanguages("sw-KE", "en-GB");
        MainActivity activity = launchReady();
        View bubble = activity.findViewById(R.id.top_tts_not_supported_bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        idleFor(5000);
        assertEquals(View.INVISIBLE, bubble.getVisibility());

        // Tapping read on that half shows the bubble again, and tapping the bubble hides it.
        activity.findViewById(R.id.btn_top_read).performClick();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        bubble.performClick();
        assertEquals(View.INVISIBLE, bubble.getVisibility());
        // The bottom bubble stays hidden because English (UK) has speech.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottom_tts_not_supported_bubble).getVisibility());
    }

    @Test
    public void tappingSpeakProgressStopsSpeaking() throws Exception {
        // A 2000 ms start latency keeps speech running, so the progress view is still visible at
        // 500 ms.
        GoogleTtsEngine.setStartLatency(2000);
        MainActivity activity = translated("hello", "привіт");
        TextToSpeech ukrainian = engineFor("uk-UA");
        idleFor(500);
        View progress = activity.findViewById(R.id.top_speak_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // Tapping progress stops speech and brings back the read button.
        progress.performClick();
        idle();

        assertFalse(GoogleTtsEngine.isSpeaking(ukrainian));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_top_read).getVisibility());
    }

    @Test
    public void withoutSpeechEngineInstallDialogOpensStorePage() {
        // Removing the Google speech package makes the app show the install dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.google.android.tts");
        MainActivity activity = launch();

        MaterialDialog dialog = shownDialog();
        assertEquals(activity.getString(R.string.missing_tts_title), dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store page opened is for the com.google.android.tts package.
        assertEquals("market://details?id=com.google.android.tts", store.getDataString());
    }
}
