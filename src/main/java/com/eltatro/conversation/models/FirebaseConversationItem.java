/*
 * Flat form of one translated message: id, source and target long codes, text, translation and
 * time. HistoryItem.getFirebaseItem builds it from its firebaseId and language objects.
 */
package com.eltatro.conversation.models;

public class FirebaseConversationItem {

    public FirebaseConversationItem() {
    }

    public String id;
    public String langCodeFrom;
    public String langCodeTo;
    public String text;
    public String translatedText;
    /**
     * Epoch milliseconds, taken from Date.getTime in HistoryItem.
     */
    public long timeInMillis;

    public FirebaseConversationItem(
            String id,
            String langCodeFrom,
            String langCodeTo,
            String text,
            String translatedText,
            long timeInMillis) {

        this.id = id;

        this.langCodeFrom = langCodeFrom;
        this.langCodeTo = langCodeTo;

        this.text = text;
        this.translatedText = translatedText;
        this.timeInMillis = timeInMillis;
    }
}
