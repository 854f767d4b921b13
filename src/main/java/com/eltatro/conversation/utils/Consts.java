package com.eltatro.conversation.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Consts {

    /**
     * Remote config values used until a fetch is activated. JSON values use the forms that
     * FirebaseRemoteConfigUtils parses: language items with snake_case keys, subscription ids keyed
     * by language long code (or all_languages / all_languages_discount), and groups of equivalent
     * long codes. A language without a subscription entry is free; one without tts_code cannot be
     * read aloud.
     */
    public static final Map<String, Object> FIREBASE_REMOTE_CONFIG_DEFAULTS;

    static {
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("language_items", "["
                + "{\"short_code\":\"en\",\"long_code\":\"en-GB\",\"tts_code\":\"en-GB\",\"name\":\"English - UK\",\"original_name\":\"English - British Accent\",\"icon_id_string\":\"flag_gb\"},"
                + "{\"short_code\":\"uk\",\"long_code\":\"uk-UA\",\"tts_code\":\"uk-UA\",\"name\":\"Ukrainian\",\"original_name\":\"Українська\",\"icon_id_string\":\"flag_ua\"},"
                + "{\"short_code\":\"de\",\"long_code\":\"de-DE\",\"tts_code\":\"de-DE\",\"name\":\"German\",\"original_name\":\"Deutsch\",\"icon_id_string\":\"flag_de\"},"
                + "{\"short_code\":\"es\",\"long_code\":\"es-ES\",\"tts_code\":\"es-ES\",\"name\":\"Spanish\",\"original_name\":\"Español\",\"icon_id_string\":\"flag_es\"},"
                + "{\"short_code\":\"fr\",\"long_code\":\"fr-FR\",\"tts_code\":\"fr-FR\",\"name\":\"French\",\"original_name\":\"Français\",\"icon_id_string\":\"flag_fr\"},"
                + "{\"short_code\":\"sw\",\"long_code\":\"sw-KE\",\"name\":\"Swahili\",\"original_name\":\"Kiswahili\",\"icon_id_string\":\"flag_ke\"}"
                + "]");
        defaults.put("subscription_purchase_ids", "{"
                + "\"all_languages\":{\"current\":\"all_languages_12m\",\"allowed\":[\"all_languages_12m\"]},"
                + "\"all_languages_discount\":{\"current\":\"all_languages_12m_discount\",\"allowed\":[\"all_languages_12m_discount\"]},"
                + "\"de-DE\":{\"current\":\"lang_de_de_12m\",\"allowed\":[\"lang_de_de_12m\"]},"
                + "\"fr-FR\":{\"current\":\"lang_fr_fr_12m\",\"allowed\":[\"lang_fr_fr_12m\"]}"
                + "}");
        defaults.put("equivalent_language_long_codes", "[[\"en-GB\",\"en-UK\"],[\"uk-UA\",\"ua-UA\"]]");
        defaults.put("google_translate_api_key", "");
        defaults.put("one_for_all", false);
        FIREBASE_REMOTE_CONFIG_DEFAULTS = Collections.unmodifiableMap(defaults);
    }
}
