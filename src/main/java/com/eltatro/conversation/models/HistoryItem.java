/*
 * Holds one translated message, tied to its conversation through the conversationId string. It
 * stores the source and target languages, the text and its translation, the time and a set of flag
 * strings. The first three constructors lead into the last one, which uses -1 as the id when none
 * is given and an empty set when flags are null. getFirebaseItem turns the object into a
 * FirebaseConversationItem that holds long codes and epoch milliseconds.
 */
package com.eltatro.conversation.models;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class HistoryItem {

    public long id;

    public String conversationId;

    public LanguageItem langFrom;
    public LanguageItem langTo;
    public String text;
    public String translatedText;

    public Date time;

    /**
     * Same string as Conversation.FLAG_FIREBASE_SYNC, kept in flags.
     */
    public static final String FLAG_FIREBASE_SYNC = "flag.firebase.sync";
    public Set<String> flags;

    public String firebaseId;

    public HistoryItem(String firebaseId, String conversationId, LanguageItem langFrom, LanguageItem langTo, String text, String translatedText, Date time) {
        this(-1, firebaseId, conversationId, langFrom, langTo, text, translatedText, time);
    }

    public HistoryItem(String firebaseId, String conversationId, LanguageItem langFrom, LanguageItem langTo, String text, String translatedText, Set<String> flags, Date time) {
        this(-1, firebaseId, conversationId, langFrom, langTo, text, translatedText, flags, time);
    }

    public HistoryItem(long id, String firebaseId, String conversationId, LanguageItem langFrom, LanguageItem langTo, String text, String translatedText, Date time) {
        this(id, firebaseId, conversationId, langFrom, langTo, text, translatedText, null, time);
    }

    public HistoryItem(long id, String firebaseId, String conversationId, LanguageItem langFrom, LanguageItem langTo, String text, String translatedText, Set<String> flags, Date time) {
        this.id = id;

        this.firebaseId = firebaseId;

        this.conversationId = conversationId;

        this.langFrom = langFrom;
        this.langTo = langTo;
        this.text = text;
        this.translatedText = translatedText;
        this.time = time;

        // flags is never null: null gives an empty set, and any other set is copied, so the
        // caller's set stays separate.
        if (flags == null) {
            this.flags = new HashSet<>();
        } else {
            this.flags = new HashSet<>(flags);
        }
    }

    /**
     * Needs langFrom, langTo and time to be non-null; unlike Conversation.getFirebaseItem, a null
     * time has no fallback to 0. conversationId and flags are not carried over.
     */
    public FirebaseConversationItem getFirebaseItem() {
        return new FirebaseConversationItem(
                firebaseId,
                langFrom.longCode,
                langTo.longCode,
                text,
                translatedText,
                time.getTime()
        );
    }
}
