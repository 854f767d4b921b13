/*
 * Stand-in for Crashlytics (not served): records the user identity it is given and logs it.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static String s_UserIdentifier;
    private static String s_UserEmail;
    private static String s_UserName;

    public static void setUserIdentifier(String identifier) {
        s_UserIdentifier = identifier;
        Log.d("Crashlytics", "user identifier: " + s_UserIdentifier);
    }

    public static void setUserEmail(String email) {
        s_UserEmail = email;
        Log.d("Crashlytics", "user email: " + s_UserEmail);
    }

    public static void setUserName(String name) {
        s_UserName = name;
        Log.d("Crashlytics", "user name: " + s_UserName);
    }
}
