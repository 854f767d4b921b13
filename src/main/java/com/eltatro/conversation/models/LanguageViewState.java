/*
 * Groups an all-languages flag, a set of available language codes, an all-languages subscription
 * and a map from string keys to subscriptions; these start as false, empty, null and empty.
 */
package com.eltatro.conversation.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class LanguageViewState {
    public boolean hasAllLanguage = false;
    public Set<String> availableLanguageCodes = new HashSet<>();
    public SharedPreferenciesData.LangSubscription allLanguageSubscription = null;
    public HashMap<String, SharedPreferenciesData.LangSubscription> langSubscriptionsMap = new HashMap<>();
}
