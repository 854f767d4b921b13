/*
 * Manages a pool of Google text-to-speech engines, each bound to one language, and forwards their
 * events to a Callbacks listener. init checks that the Google TTS package is installed and then
 * calls setLanguages. setLanguages rebinds READY engines that hold no requested language, and
 * queues the remaining languages, creating new engines where none are left to reuse. Each engine
 * that reports init success takes the next queued language, and an engine that fails is replaced,
 * with at most five replacements in total. speak and stopSpeaking pick engines by state and bound
 * language.
 */
package com.eltatro.conversation.utils;

import android.content.Context;
import android.util.Log;

import com.eltatro.conversation.synthetizer.BaseTextToSpeech;
import com.eltatro.conversation.synthetizer.GoogleTextToSpeech;
import com.eltatro.conversation.synthetizer.TextToSpeechInterface;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

public class TextToSpeechSynthetizer implements TextToSpeechInterface
{
    private ArrayList<BaseTextToSpeech> m_TtsList = new ArrayList<>(4);

    private int m_RemainingTts = 0;
    /**
     * Counts engine init failures and is not reset anywhere in this class. Failures one to five
     * each create a replacement engine, and the sixth and later failures do not.
     */
    private int m_TryRepeat = 0;

    /**
     * Languages waiting for an engine, in FIFO order. setLanguages fills the queue, and each init
     * success takes one language from its head.
     */
    private LinkedList<String> m_WatitingLanguages = new LinkedList<>();

    private Callbacks m_Listener;

    @Override
    public void textToSpeechInitSuccess(BaseTextToSpeech baseTextToSpeech, Context context) {
        // poll returns null when the queue is empty, so an engine that finishes initializing with
        // nothing queued is passed null.
        baseTextToSpeech.setLanguage(m_WatitingLanguages.poll());
        if(m_Listener != null) {
            m_Listener.updateTtsLanguages();
        }
    }

    @Override
    public void textToSpeechInitFailed(BaseTextToSpeech baseTextToSpeech, Context context) {
        if(baseTextToSpeech != null && m_TtsList != null) {
            m_TtsList.remove(baseTextToSpeech);
        }
        m_TryRepeat++;
        if(m_TryRepeat <= 5) {
            // The replacement is built with this object as its callback, so its own success or
            // failure comes back through these methods.
            m_TtsList.add(createTts(context));
        }
    }

    @Override
    public void onStartTts( BaseTextToSpeech sender) {
        if(m_Listener != null) {
            m_Listener.onStartTts();
        }
    }

    @Override
    public void onDoneTts( BaseTextToSpeech sender) {
        if(m_Listener != null) {
            m_Listener.onDoneTts();
        }
    }

    @Override
    public void onErrorTts( BaseTextToSpeech sender) {
        if(m_Listener != null) {
            m_Listener.onErrorTts();
        }
    }

    /**
     * Any engine still in INITIALIZE makes this return true for every language, not just one
     * matching lang.
     */
    public boolean isLanguageInitialize(String lang) {
        if(lang == null || lang.length() == 0) {
            Log.d("Conversation", "Missing language");
            return false;
        }

        for(BaseTextToSpeech tts: m_TtsList) {
            if(tts.m_State == BaseTextToSpeech.State.INITIALIZE ||
               (tts.m_State == BaseTextToSpeech.State.READY && tts.m_Language != null && tts.m_Language.equals(lang))) { return true; }
        }
        Log.d("Conversation", "Language uninitialized");
        return false;
    }

    /**
     * The listener is stored first so that a missing engine can be reported to it. When every
     * requested language is already held by a READY engine, the listener is told at once and no
     * engine is touched.
     */
    public void init(Context context, Callbacks listener, String ... languages) {
        m_Listener = listener;

        if(!Utils.isPackageInstalled(context.getPackageManager(), "com.google.android.tts")) {
            if(m_Listener != null) {
                m_Listener.missingTtsEngine("com.google.android.tts");
            }
            return;
        }

        if(languages == null) {
            return;
        }
        HashSet<String> unloadedLangCodes = getUninitLangCodes(languages);
        if(unloadedLangCodes.isEmpty()) {
            if(m_Listener != null) {
                m_Listener.updateTtsLanguages();
            }
            return;
        }
        setLanguages(context, languages);
    }

    /**
     * Returns the requested non-empty codes that no READY engine holds, with duplicates collapsed.
     * For example, with READY engines for en and de and a request for de, fr, fr, the result is
     * {fr}.
     */
    private HashSet<String> getUninitLangCodes(String[] languages) {
        HashSet<String> langCodes = new HashSet<>();
        HashSet<String> unloadedLangCodes = new HashSet<>();

        for(BaseTextToSpeech tts: m_TtsList) {
            if(tts.m_State == BaseTextToSpeech.State.READY && tts.m_Language != null) {
                langCodes.add(tts.m_Language);
            }
        }

        for(String requiredLangCode: languages) {
            if(requiredLangCode != null && requiredLangCode.length() != 0) {
                if(!langCodes.contains(requiredLangCode)) {
                    unloadedLangCodes.add(requiredLangCode);
                }
            }
        }
        return unloadedLangCodes;
    }

    /**
     * Collects engines that may be given a new language: engines that are not READY, engines with
     * no language, and engines whose language is not requested. Engines still initializing are
     * included here too.
     */
    private LinkedList<BaseTextToSpeech> getUnsetTtsForLangCodes(String[] languages) {
        LinkedList<BaseTextToSpeech> unloadedTts = new LinkedList<>();

        for(BaseTextToSpeech tts: m_TtsList) {
            if(tts.m_State != BaseTextToSpeech.State.READY ||
                tts.m_Language == null) {
                unloadedTts.add(tts);
                continue;
            }
            boolean notFound = true;
            for(String requiredLang: languages) {
                if(requiredLang != null && requiredLang.length() != 0) {
                    if(tts.m_Language.equals(requiredLang)) {
                        notFound = false;
                        break;
                    }
                }
            }
            if(notFound) {
                unloadedTts.add(tts);
            }
        }

        return unloadedTts;
    }

    private BaseTextToSpeech createTts(Context context) {
        return new GoogleTextToSpeech(context, this);
    }

    /**
     * The listener is cleared as well, so destroyed engines report nothing further.
     */
    public void destroy(){
        for(BaseTextToSpeech tts: m_TtsList) {
            tts.destroy();
        }
        m_TtsList.clear();
        m_Listener = null;
    }

    public void removeListener(){
        m_Listener = null;
    }

    /**
     * Speaks on the first matching READY engine and returns false when there is none, so callers
     * can tell that nothing was spoken.
     */
    public boolean speak(String text, String language) {
        if(text == null || text.length() == 0 || language == null || language.length() == 0 ) {
            return false;
        }

        for(BaseTextToSpeech tts: m_TtsList) {
            if(tts.m_State ==  BaseTextToSpeech.State.READY && tts.m_Language != null && tts.m_Language.equals(language)) {
                tts.speak(text);
                return true;
            }
        }

        return false;
    }

    public void setLanguages(Context context, String ... languages) {
        if(languages == null) {
            return;
        }

        // Clearing drops languages queued by an earlier call, so engines still initializing only
        // take languages from this request.
        m_WatitingLanguages.clear();
        HashSet<String> unloadedLangCodes = getUninitLangCodes(languages);
        LinkedList<BaseTextToSpeech> unloadedTts = getUnsetTtsForLangCodes(languages);

        int newTtsCount = 0;
        // HashSet order decides which code gets which engine. For example, with one READY engine
        // on it and a request for en and fr, one code rebinds that engine, the other gets null
        // from poll, is queued, and one new engine is created.
        for(String langCode: unloadedLangCodes) {
            BaseTextToSpeech tts = unloadedTts.poll();
            if(tts != null && tts.m_State == BaseTextToSpeech.State.READY) {
                tts.setLanguage(langCode);

                if(m_Listener != null) {
                    m_Listener.updateTtsLanguages();
                }
            }
            else {
                // A polled engine that is not READY does not add a new engine, because it will
                // take a queued language when its own init succeeds.
                m_WatitingLanguages.add(langCode);
                if (tts == null) {
                    newTtsCount++;
                }
            }
        }
        for(int i = 0; i < newTtsCount; i++) {
            BaseTextToSpeech tts = createTts(context);
            m_TtsList.add(tts);
        }
    }

    /**
     * Stops every READY engine bound to the language.
     */
    public void stopSpeaking(String language) {
        for(BaseTextToSpeech tts: m_TtsList) {
            if(tts.m_State == BaseTextToSpeech.State.READY && tts.m_Language != null && tts.m_Language.equals(language)) {
                tts.stop();
            }
        }
    }

    /**
     * updateTtsLanguages fires when a language is bound to an engine, and also when init finds
     * nothing to load.
     */
    public interface Callbacks
    {
        void onStartTts();
        void onDoneTts();
        void onErrorTts();
        void missingTtsEngine(String incompatibleEngine);
        void updateTtsLanguages();
    }
}
