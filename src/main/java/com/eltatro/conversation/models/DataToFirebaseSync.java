/*
 * Collects conversations and their history items into two lists, both empty rather than null at
 * creation.
 */
package com.eltatro.conversation.models;

import java.util.LinkedList;
import java.util.List;

public class DataToFirebaseSync {
    public List<Conversation> conversations = new LinkedList<>();
    public List<HistoryItem> conversationItems = new LinkedList<>();
}
