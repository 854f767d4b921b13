/*
 * Stand-in for the Google text-to-speech engine app (a host, not a library), as a Robolectric
 * shadow of TextToSpeech: an engine that is created connects and reports a successful start on the
 * main thread, as the engine's service does, and speaks the locales the host made available
 * (ShadowTextToSpeech.addLanguageAvailability). Speaking an utterance starts after the engine's
 * start latency and takes 100 ms a character; stopping ends it at once. The engines created so far
 * and what each spoke are listed for the host.
 */
package com.google.android.tts;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(TextToSpeech.class)
public class GoogleTtsEngine extends ShadowTextToSpeech {
    private static final List<TextToSpeech> s_Engines = new ArrayList<>();
    private static long s_StartLatencyMillis = 0;

    @RealObject
    private TextToSpeech m_Engine;

    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private final List<String> m_Spoken = new ArrayList<>();
    private String m_SpeakingUtteranceId;

    @Implementation
    protected int initTts() {
        s_Engines.add(m_Engine);
        TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(m_Engine, "mInitListener");
        if (listener != null) {
            m_MainHandler.post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        stop();
        m_Spoken.add(text.toString());
        m_SpeakingUtteranceId = utteranceId;
        m_MainHandler.postDelayed(() -> listener().onStart(utteranceId), s_StartLatencyMillis);
        m_MainHandler.postDelayed(() -> {
            m_SpeakingUtteranceId = null;
            listener().onDone(utteranceId);
        }, s_StartLatencyMillis + 100L * text.length());
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int stop() {
        if (m_SpeakingUtteranceId != null) {
            m_MainHandler.removeCallbacksAndMessages(null);
            String stopped = m_SpeakingUtteranceId;
            m_SpeakingUtteranceId = null;
            listener().onStop(stopped, true);
        }
        return TextToSpeech.SUCCESS;
    }

    private UtteranceProgressListener listener() {
        return getUtteranceProgressListener();
    }

    public static List<TextToSpeech> engines() {
        return new ArrayList<>(s_Engines);
    }

    public static List<String> spoken(TextToSpeech engine) {
        return ((GoogleTtsEngine) Shadow.extract(engine)).m_Spoken;
    }

    public static boolean isSpeaking(TextToSpeech engine) {
        return ((GoogleTtsEngine) Shadow.extract(engine)).m_SpeakingUtteranceId != null;
    }

    /**
     * How long the engine takes before an utterance starts to sound.
     */
    public static void setStartLatency(long millis) {
        s_StartLatencyMillis = millis;
    }

    /**
     * Drops the engines of an earlier run of the app.
     */
    public static void resetEngines() {
        s_Engines.clear();
        s_StartLatencyMillis = 0;
    }
}
