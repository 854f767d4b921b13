/*
 * Describes one language: short, long and text-to-speech codes, icon name and id, display and
 * native names, and a set of lowercase ASCII words used for search. makeSearchStrings rebuilds
 * that set from both names, and none of the constructors fills it, so it stays empty until that
 * method is called.
 */
package com.eltatro.conversation.models;

import android.text.TextUtils;

import java.text.Normalizer;
import java.util.HashSet;

public class LanguageItem {
    public String shortCode;
    public String longCode;
    public String ttsCode;

    public String iconIdString;
    public int iconId = -1;

    public String name;
    public String originalName;

    public HashSet<String> searchStrings = new HashSet<>();

    public Long uniqueId;

    public LanguageItem() {}

    public LanguageItem(String shortCode, String longCode, String ttsCode, String name, String originalName, String iconIdString) {
        this.shortCode = shortCode;
        this.longCode = longCode;
        this.ttsCode = ttsCode;
        this.name = name;
        this.originalName = originalName;
        this.iconIdString = iconIdString;
    }

    public void makeSearchStrings() {
        // Clearing first removes words left over from earlier names.
        searchStrings.clear();

        makeSearchStrings(originalName);
        makeSearchStrings(name);
    }

    private void makeSearchStrings(String s) {
        // Null or empty names add nothing.
        if (TextUtils.isEmpty(s)) return;

        // Removes parentheses and hyphens, then splits on single spaces; for example "Chinese
        // (Simplified)" gives "Chinese" and "Simplified". Runs of spaces produce empty pieces,
        // which the check below skips.
        String[] strings = s.replaceAll("[()\\-]", "").split(" ");
        for (String string : strings) {
            if (string == null) continue;
            string = string.trim().toLowerCase();
            if (TextUtils.isEmpty(string)) continue;
            // NFD splits accented letters into a base letter and combining marks, and removing
            // non-ASCII drops the marks, so "español" becomes "espanol"; a word made only of
            // non-ASCII letters ends up empty and is skipped.
            string = Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
            if (TextUtils.isEmpty(string)) continue;
            searchStrings.add(string);
        }
    }
}
