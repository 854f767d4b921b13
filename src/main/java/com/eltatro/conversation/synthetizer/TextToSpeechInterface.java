/*
 * Callbacks from a speech engine; each one passes the engine instance, so one listener can serve
 * several engines.
 */
package com.eltatro.conversation.synthetizer;

import android.content.Context;

public interface TextToSpeechInterface {
    void textToSpeechInitSuccess(BaseTextToSpeech t2s, Context context);
    void textToSpeechInitFailed(BaseTextToSpeech t2s, Context context);
    void onStartTts(BaseTextToSpeech t2s);
    void onDoneTts(BaseTextToSpeech t2s);
    void onErrorTts(BaseTextToSpeech t2s);
}
