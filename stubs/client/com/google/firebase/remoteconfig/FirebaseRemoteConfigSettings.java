/*
 * Stand-in for Firebase Remote Config's settings.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    /**
     * When true, fetch ignores cache expiration; this stub has no public isDeveloperModeEnabled()
     * getter, unlike Firebase.
     */
    final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class Builder {
        private boolean m_DeveloperModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            m_DeveloperModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(m_DeveloperModeEnabled);
        }
    }
}
