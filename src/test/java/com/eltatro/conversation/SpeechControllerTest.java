package com.eltatro.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltatro.conversation.dababase.SpeechDatabaseHelper;
import com.eltatro.conversation.models.Conversation;
import com.eltatro.v2vtranslate.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.List;

public class SpeechControllerTest extends AppTestCase {

    /**
     * Onboarding is skipped and the microphone allowed, so the main panels take touches.
     */
    private static MainActivity launchReady() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_bottom_onboarding1_skip).performClick();
        idle();
        return activity;
    }

    private static void setLanguages(String top, String bottom) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key.preferences.lang.code.top", top)
                .putString("key.preferences.lang.code.bottom", bottom)
                .commit();
    }

    private static View rowWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.langItemName);
            if (name != null && text.contentEquals(name.getText())) return row;
        }
        throw new AssertionError("No row " + text);
    }

    @Test
    public void speechIsRecognizedTranslatedSpokenAndStored() throws Exception {
        MainActivity activity = launchReady();

        pressAndRelease(activity, R.id.bottom_view);
        assertEquals("en-GB", shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent()
                .getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        recognize("good morning");
        idleUntil(() -> text(activity, R.id.top_translated_text).length() > 0);

        assertEquals("good morning", text(activity, R.id.bottom_translated_text));
        assertEquals("добрий ранок", text(activity, R.id.top_translated_text));
        TextToSpeech ukrainian = engineFor("uk-UA");
        assertEquals("добрий ранок", shadowOf(ukrainian).getLastSpokenText());
        SpeechDatabaseHelper database = SpeechDatabaseHelper.getInstance(activity);
        List<Conversation> conversations = database.getConversations();
        assertEquals(1, conversations.size());
        Conversation conversation = database.getConversation(conversations.get(0).id);
        assertEquals(1, conversation.historyItems.size());
        assertEquals("good morning", conversation.historyItems.get(0).text);
        assertEquals("добрий ранок", conversation.historyItems.get(0).translatedText);
        assertEquals("en-GB", conversation.historyItems.get(0).langFrom.longCode);

        // A second phrase lands in the same conversation.
        finishSpeaking(ukrainian);
        pressAndRelease(activity, R.id.bottom_view);
        recognize("thanks friend");
        idleUntil(() -> text(activity, R.id.top_translated_text).equals("дякую друг"));
        assertEquals(1, database.getConversations().size());
        assertEquals(2, database.getConversation(conversation.id).historyItems.size());

        // After the top language changes in the picker, the next phrase starts a new conversation.
        finishSpeaking(ukrainian);
        activity.findViewById(R.id.btn_top_language_panel).performClick();
        idleFor(1000);
        rowWithText(activity.findViewById(R.id.chooseLangListView), "English - UK").performClick();
        idleFor(1000);
        assertEquals("English - UK", text(activity, R.id.btn_top_language));
        pressAndRelease(activity, R.id.bottom_view);
        recognize("hello");
        idleUntil(() -> database.getConversations().size() == 2);
    }
}
