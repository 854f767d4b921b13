/*
 * Stand-in for Crashlytics Answers (not served): logs each purchase event it is given.
 */
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers s_Instance = new Answers();

    public static Answers getInstance() {
        return s_Instance;
    }

    public void logPurchase(PurchaseEvent event) {
        Log.i("Answers", "purchase: " + event.attributes);
    }
}
