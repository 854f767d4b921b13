/*
 * Flat form of a conversation built only from strings, longs and collections: long language codes
 * instead of LanguageItem objects, epoch milliseconds instead of dates, and items keyed by string.
 * Conversation.getFirebaseItem builds it, taking the id from its firebaseId.
 */
package com.eltatro.conversation.models;

import java.util.List;
import java.util.Map;

public class FirebaseConversation {

    public FirebaseConversation() {
    }

    public String id;
    public List<String> langCodeItems;

    public String firstText;
    public String firstTranslatedText;
    public String firstLangCodeFrom;
    public String firstLangCodeTo;

    public long startTimeInMillis;
    public long endTimeInMillis;

    /**
     * Conversation.getFirebaseItem always passes null here, so only other callers can fill this
     * map.
     */
    public Map<String, FirebaseConversationItem> items;

    public FirebaseConversation(
            String id,
            List<String> langCodeItems,
            String firstText,
            String firstTranslatedText,
            String firstLangCodeFrom,
            String firstLangCodeTo,
            long startTimeInMillis,
            long endTimeInMillis,
            Map<String, FirebaseConversationItem> items) {

        this.id = id;
        this.langCodeItems = langCodeItems;

        this.firstText = firstText;
        this.firstTranslatedText = firstTranslatedText;
        this.firstLangCodeFrom = firstLangCodeFrom;
        this.firstLangCodeTo = firstLangCodeTo;
        this.startTimeInMillis = startTimeInMillis;
        this.endTimeInMillis = endTimeInMillis;
        this.items = items;
    }

}
