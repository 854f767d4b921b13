/*
 * Maps a SKU string to a LangSubscription, which records a Firebase uid, a type code where 1 is
 * TYPE_YEAR, and an expiry time in milliseconds.
 */
package com.eltatro.conversation.models;

import java.util.HashMap;
import java.util.Map;

public class SharedPreferenciesData {
    public Map<String, LangSubscription> subcriptionsSkus = new HashMap<>();

    public static class LangSubscription {
        public String firebaseUid;

        public static final int TYPE_YEAR = 1;
        public int type;

        public long expireTimeInMillis;
    }
}
