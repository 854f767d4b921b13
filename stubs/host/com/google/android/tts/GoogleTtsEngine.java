/*
 * Stand-in for the Google text-to-speech engine app (a host, not a library), as a Robolectric
 * shadow of TextToSpeech: an engine that is created connects and reports a successful start on the
 * main thread, as the engine's service does, and speaks the locales the host made available
 * (ShadowTextToSpeech.addLanguageAvailability). The engines created so far are listed for the
 * host, which also plays the engine's progress callbacks.
 */
package com.google.android.tts;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(TextToSpeech.class)
public class GoogleTtsEngine extends ShadowTextToSpeech {
    private static final List<TextToSpeech> s_Engines = new ArrayList<>();

    @RealObject
    private TextToSpeech m_Engine;

    @Implementation
    protected int initTts() {
        s_Engines.add(m_Engine);
        TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(m_Engine, "mInitListener");
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }
        return TextToSpeech.SUCCESS;
    }

    public static List<TextToSpeech> engines() {
        return new ArrayList<>(s_Engines);
    }

    @Resetter
    public static void resetEngines() {
        s_Engines.clear();
        ShadowTextToSpeech.reset();
    }
}
