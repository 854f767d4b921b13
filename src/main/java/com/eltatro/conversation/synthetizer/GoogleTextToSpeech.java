/*
 * Drives the platform TextToSpeech engine behind the BaseTextToSpeech contract. The constructor
 * binds the engine and sets INITIALIZE. The engine's init callback then moves the state to READY
 * or ERROR and tells the listener, and the utterance progress listener relays start, done, stop
 * and error events. stop and setLanguage act only in READY, so callers should wait for
 * textToSpeechInitSuccess before choosing a language. setLanguage keeps the last accepted locale
 * so that a rejected one can be rolled back.
 */
package com.eltatro.conversation.synthetizer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

public class GoogleTextToSpeech extends BaseTextToSpeech {
    private TextToSpeech m_Tts = null;
    /**
     * The last locale the engine accepted; null until the first successful setLanguage.
     */
    private Locale lastLocale = null;


	public GoogleTextToSpeech(final Context context, final TextToSpeechInterface listener) {


        this.m_State = State.INITIALIZE;

        // Captured so that the anonymous callbacks can update this instance's state and pass it to
        // the listener.
        final GoogleTextToSpeech speech = this;

        this.m_Tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                // With no listener the state stays INITIALIZE, so setLanguage always returns false
                // and destroy only shuts the engine down.
                if ( listener != null ) {
                    // Any status other than SUCCESS counts as failure and moves the state to
                    // ERROR.
                    if (status != TextToSpeech.SUCCESS) {
                        speech.m_State = State.ERROR;
                        listener.textToSpeechInitFailed(speech, context);
                    } else {
                        speech.m_State = State.READY;
                        listener.textToSpeechInitSuccess(speech, context);
                    }
                }
            }
        },"com.google.android.tts");

        this.m_Tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                Log.d("s2s", "onStart");
                if ( listener != null ) {
                    listener.onStartTts(speech);
                }
            }

            @Override
            public void onDone(String utteranceId) {
                Log.d("s2s", "onDone");
                if ( listener != null ) {
                    listener.onDoneTts(speech);
                }
            }

            /**
             * A stopped utterance ends like a finished one.
             */
            @Override
            public void onStop(String utteranceId, boolean interrupted) {
                Log.d("s2s", "onStop");
                if ( listener != null ) {
                    listener.onDoneTts(speech);
                }
            }

            @Override
            public void onError(String utteranceId) {
                Log.d("s2s", "onError");
                if ( listener != null ) {
                    listener.onErrorTts(speech);
                }
            }
        });
    }

    public void speak(String text) {

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        // The id is the fixed prefix with the current language appended, so every utterance in one
        // language shares one id.
        String utteranceId = "A65Qq1Sdps6V_" + this.m_Language;
        hashMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);

        Bundle bundle = new Bundle();
        bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);

        // QUEUE_FLUSH drops anything still queued before this text. Lollipop and later take the
        // Bundle form and older releases the HashMap form, both on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.m_Tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, utteranceId);
        } else {
            this.m_Tts.speak(text, TextToSpeech.QUEUE_FLUSH, hashMap);
        }
    }

    public void stop() {
        // Does nothing before initialization succeeds or after it fails.
        if ((this.m_Tts != null) && (this.m_State == State.READY)) {
            this.m_Tts.stop();
        }
    }

    public boolean setLanguage(String language) {
        if ((this.m_Tts != null) && (this.m_State == State.READY) && (language != null) && (language.length() != 0)){
            Locale locale = null;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && (language.length() != 0)) {
                try {
                    // Parses the string as a BCP 47 tag such as "pt-BR"; an ill-formed tag throws
                    // and leaves locale null.
                    locale = new Locale.Builder().setLanguageTag(language).build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Fallback: build the locale from the dash-separated parts of the tag
            if ((locale == null) && (language.length() != 0)) {
                // For example, "pt-BR" gives Locale("pt", "BR"), and "zh-Hans-CN" gives
                // Locale("zh", "CN") by skipping the middle part. Four or more parts leave locale
                // null, so the method returns false.
                String[] parts = language.split("-");
                try {
                    if (parts.length == 1) {
                        locale = new Locale(parts[0]);
                    } else if (parts.length == 2) {
                        locale = new Locale(parts[0], parts[1]);
                    } else if (parts.length == 3) {
                        locale = new Locale(parts[0], parts[2]);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (locale == null) {
                return false;
            }

            int status = this.m_Tts.setLanguage(locale);

            // Any of these three statuses accepts the language, and only this branch changes
            // m_Language and lastLocale; every other status takes the else branch.
            if ( (status == TextToSpeech.LANG_AVAILABLE) ||
                    (status == TextToSpeech.LANG_COUNTRY_AVAILABLE) ||
                    (status == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) ) {
                this.m_Language = language;
                this.lastLocale = locale;
                return true;
            }
            else {
                // Restore the previously working locale
                if ( this.lastLocale != null ) {
                    this.m_Tts.setLanguage(this.lastLocale);
                }
                return false;
            }
        }
        // Also reached when the engine is not READY or the language is null or empty.
        return false;
    }

    public void destroy() {
        // Only an engine in the READY state is stopped, but every engine is shut down, also one
        // still initializing or one that failed, so its service connection is released. An
        // IllegalArgumentException from either call is ignored.
        if (this.m_Tts != null) {
            try {
                if (this.m_State == State.READY)
                    this.m_Tts.stop();
                this.m_Tts.shutdown();
            } catch (IllegalArgumentException ignored) {
            }
        }
    }
}
