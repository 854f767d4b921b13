/*
 * Stand-in for Crashlytics (not served): logs the user identity it is given.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void setUserIdentifier(String identifier) {
        Log.d("Crashlytics", "user identifier: " + identifier);
    }

    public static void setUserEmail(String email) {
        Log.d("Crashlytics", "user email: " + email);
    }

    public static void setUserName(String name) {
        Log.d("Crashlytics", "user name: " + name);
    }
}
