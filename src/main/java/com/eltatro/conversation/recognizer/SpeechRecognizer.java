/*
 * Wraps the platform speech recognizer for free-form dictation with a single hypothesis, and
 * reports to a Listener. The class registers itself as the platform's RecognitionListener, so
 * platform callbacks pass through processResults to onRecognized, and onResults or onError end a
 * session with onRecognitionStopped. startRecognition opens a session; stopRecognition may arrive
 * before the recognizer is ready, so m_Ready and m_PendingStop defer the stop until
 * onReadyForSpeech. cleanUp releases the recognizer, after which the instance holds none.
 */
package com.eltatro.conversation.recognizer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.util.Log;

import java.util.ArrayList;

public class SpeechRecognizer implements
        RecognitionListener {
    private final Listener m_Listener;
    private android.speech.SpeechRecognizer m_Recognizer;
    /**
     * True from onReadyForSpeech until the next stop; only then does stopRecognition stop
     * listening at once.
     */
    private boolean m_Ready;
    /**
     * Set when a stop is requested before the recognizer is ready; onReadyForSpeech consumes it.
     */
    private boolean m_PendingStop;

    public interface Listener {
        void onRecognitionStopped(boolean hasResult);

        void onRecognized(String string);
    }

    public SpeechRecognizer(Context context, Listener listener) {
        this.m_Listener = listener;
        this.m_Recognizer = android.speech.SpeechRecognizer.createSpeechRecognizer(context);
        this.m_Recognizer.setRecognitionListener(this);
    }

    public void startRecognition(String language) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, "com.eltatro.v2vtranslate");
        // Waits up to 30000 ms of silence before treating input as complete and needs at least
        // 1000 ms of input; partial results are requested, with only one hypothesis.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 30000L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000L);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        // Both flags are reset so that a stop left over from an earlier session cannot end this
        // one early.
        this.m_Ready = false;
        this.m_PendingStop = false;
        try {
            this.m_Recognizer.startListening(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            Log.d("s2s", "Error start listening");
            // A failed start is reported as a session that ended without a result.
            m_Listener.onRecognitionStopped(false);
        }
    }

    public void stopRecognition() {
        if (this.m_Ready) {
            Log.d("S2S", "stopRecognition");
            this.m_Recognizer.stopListening();
            this.m_Ready = false;
            return;
        }
        // Not ready yet: stop as soon as the recognizer becomes ready
        Log.d("S2S", "pendingStop");
        this.m_PendingStop = true;
    }

    public void cleanUp() {
        if (this.m_Recognizer == null) {
            return;
        }
        this.m_Recognizer.stopListening();
        this.m_Recognizer.cancel();
        try {
            this.m_Recognizer.destroy();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        finally {
            // Runs even if destroy throws, so a later cleanUp returns at once.
            this.m_Recognizer = null;
        }
    }

    public void onBeginningOfSpeech() {
        Log.d("s2s", "onBeginningOfSpeech");
    }

    public void onBufferReceived(byte[] buffer) {
        Log.d("s2s", "onBufferReceiver");
    }

    public void onEndOfSpeech() {
        Log.d("s2s", "onEndOfSpeech");
    }

    public void onError(int error) {
        Log.d("s2s", "onError: " + error);
        this.m_Listener.onRecognitionStopped(false);
    }

    public void onEvent(int eventType, Bundle params) {
        Log.d("s2s", "onEvent: " + params);
    }

    public void onPartialResults(Bundle partialResults) {
        Log.d("s2s", "onPartialResults: " + partialResults);
        // Partial and final results both reach onRecognized, so the listener may be called several
        // times in one session with the current top hypothesis.
        processResults(partialResults, false);
    }

    public void onRmsChanged(float rmsdB) {
    }

    public void onReadyForSpeech(Bundle params) {
        Log.d("s2s", "onReadyForSpeech");
        this.m_Ready = true;
        if (this.m_PendingStop) {
            Log.d("S2S", "stopRecognition");
            this.m_Recognizer.stopListening();
            this.m_PendingStop = false;
            this.m_Ready = false;
        }
    }

    public void onResults(Bundle results) {
        Log.d("s2s", "onResults: " + results);
        processResults(results, true);
        this.m_Listener.onRecognitionStopped(true);
    }

    private void processResults(Bundle results, boolean isFinal) {
        ArrayList<String> recognized = results.getStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION);
        // Only the first entry is forwarded; a missing or empty list forwards nothing.
        if ((recognized != null) && (recognized.size() > 0)) {
            Log.d("s2s", "onResults: " + recognized.get(0));
            this.m_Listener.onRecognized(recognized.get(0));
        }
    }
}
