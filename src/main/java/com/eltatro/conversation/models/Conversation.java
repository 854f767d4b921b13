/*
 * Holds one conversation: its local id and remote id, the list of languages used, the first text
 * with its translation and languages, the start and end times, its history items and a set of flag
 * strings. The first three constructors all lead into the last one, which passes -1 as the id when
 * none is given and null flags when none are given. getFirebaseItem flattens the object into a
 * FirebaseConversation, replacing each LanguageItem with its long code and each Date with epoch
 * milliseconds.
 */
package com.eltatro.conversation.models;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class Conversation {

    public long id;

    public List<LanguageItem> languageItems;

    public String firstText;
    public String firstTranslatedText;
    public LanguageItem firstLangFrom;
    public LanguageItem firstLangTo;

    public Date startTime;
    public Date endTime;

    /**
     * Marker string kept in flags; HistoryItem declares the same value under the same name.
     */
    public static final String FLAG_FIREBASE_SYNC = "flag.firebase.sync";
    public Set<String> flags;

    public List<HistoryItem> historyItems;

    public String firebaseId;

    public Conversation(
            String firebaseId,
            List<LanguageItem> languageItems,
            String firstText,
            String firstTranslatedText,
            LanguageItem firstLangFrom,
            LanguageItem firstLangTo,

            Date startTime,
            Date endTime,
            List<HistoryItem> historyItems) {
        // Without an id argument the local id is -1.
        this(-1, firebaseId, languageItems, firstText, firstTranslatedText, firstLangFrom, firstLangTo, startTime, endTime, historyItems);
    }

    public Conversation(
            String firebaseId,
            List<LanguageItem> languageItems,
            String firstText,
            String firstTranslatedText,
            LanguageItem firstLangFrom,
            LanguageItem firstLangTo,

            Date startTime,
            Date endTime,
            List<HistoryItem> historyItems,
            Set<String> flags
    ) {
        this(-1, firebaseId, languageItems, firstText, firstTranslatedText, firstLangFrom, firstLangTo, startTime, endTime, historyItems, flags);
    }

    public Conversation(
            long id,
            String firebaseId,
            List<LanguageItem> languageItems,
            String firstText,
            String firstTranslatedText,
            LanguageItem firstLangFrom,
            LanguageItem firstLangTo,

            Date startTime,
            Date endTime,
            List<HistoryItem> historyItems) {
        // Null flags here are turned into an empty set by the full constructor.
        this(id, firebaseId, languageItems, firstText, firstTranslatedText, firstLangFrom, firstLangTo, startTime, endTime, historyItems, null);
    }

    public Conversation(
            long id,
            String firebaseId,
            List<LanguageItem> languageItems,
            String firstText,
            String firstTranslatedText,
            LanguageItem firstLangFrom,
            LanguageItem firstLangTo,

            Date startTime,
            Date endTime,
            List<HistoryItem> historyItems,
            Set<String> flags

    ) {
        this.id = id;

        this.firebaseId = firebaseId;

        this.languageItems = languageItems;

        this.firstText = firstText;
        this.firstTranslatedText = firstTranslatedText;
        this.firstLangFrom = firstLangFrom;
        this.firstLangTo = firstLangTo;
        this.startTime = startTime;
        this.endTime = endTime;
        this.historyItems = historyItems;

        // After construction flags is never null: null gives a new empty set, and any other set is
        // copied into a new HashSet, so later changes to the caller's set do not reach this
        // object.
        if (flags == null) {
            this.flags = new HashSet<>();
        } else {
            this.flags = new HashSet<>(flags);
        }
    }

    /**
     * Needs languageItems, firstLangFrom and firstLangTo to be non-null, because each is
     * dereferenced with no check; the history items and flags are not carried into the result.
     */
    public FirebaseConversation getFirebaseItem() {
        List<String> langCodeItemsFirebase = new LinkedList<>();
        // A LinkedList keeps the codes in the same order as languageItems, duplicates included.
        for (LanguageItem item : languageItems) {
            langCodeItemsFirebase.add(item.longCode);
        }
        // A null start or end time becomes 0 rather than failing, and the items map is passed as
        // null.
        return new FirebaseConversation(
                firebaseId,
                langCodeItemsFirebase,
                firstText,
                firstTranslatedText,
                firstLangFrom.longCode,
                firstLangTo.longCode,
                startTime == null ? 0 : startTime.getTime(),
                endTime == null ? 0 : endTime.getTime(),
                null
        );
    }
}
