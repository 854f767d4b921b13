/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfigInfo: when the last fetch succeeded.
 */
package com.google.firebase.remoteconfig;

public interface FirebaseRemoteConfigInfo {
    /**
     * The time of the last successful fetch, or -1 before any.
     */
    long getFetchTimeMillis();
}
