/*
 * Common base for speech engines: callers read the public language and state fields, which start
 * as null and START and are updated by subclasses.
 */
package com.eltatro.conversation.synthetizer;

public abstract class BaseTextToSpeech {
    public String m_Language = null;
    public State m_State = State.START;

    public abstract void destroy();

    public abstract boolean setLanguage(String language);

    public abstract void speak(String s);

    public abstract void stop();

    public enum State {
        READY, INITIALIZE, ERROR, START
    }
}
