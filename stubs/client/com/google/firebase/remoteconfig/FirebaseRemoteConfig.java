/*
 * Stand-in for Firebase Remote Config (firebase-config is not served). Values come from the
 * defaults, overridden by the last activated fetch. The published template that a fetch reads is
 * a JSON object of string values in the file named by the system property
 * "remote.config.template"; without it a fetch finds no values. A fetch within the cache
 * expiration of the last one reads nothing new, unless developer mode is on.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig s_Instance;

    private final Map<String, Object> m_Defaults = new HashMap<>();
    private Map<String, String> m_Active = new HashMap<>();
    private Map<String, String> m_Fetched;
    private long m_LastFetchMillis = -1;
    private FirebaseRemoteConfigSettings m_Settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (s_Instance == null) {
            s_Instance = new FirebaseRemoteConfig();
        }
        return s_Instance;
    }

    public synchronized void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        m_Settings = settings;
    }

    public synchronized void setDefaults(Map<String, Object> defaults) {
        m_Defaults.clear();
        m_Defaults.putAll(defaults);
    }

    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        long now = System.currentTimeMillis();
        if (m_LastFetchMillis >= 0 && !m_Settings.developerModeEnabled && now - m_LastFetchMillis < cacheExpirationSeconds * 1000) {
            return Tasks.forResult(null);
        }
        try {
            m_Fetched = readTemplate();
        } catch (IOException | JSONException e) {
            return Tasks.forException(e);
        }
        m_LastFetchMillis = now;
        return Tasks.forResult(null);
    }

    private static Map<String, String> readTemplate() throws IOException, JSONException {
        Map<String, String> values = new HashMap<>();
        String file = System.getProperty("remote.config.template");
        if (file == null) {
            return values;
        }
        JSONObject template = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (Iterator<String> keys = template.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, template.getString(key));
        }
        return values;
    }

    /**
     * Makes the last fetched values the active ones. Returns false when there was nothing new.
     */
    public synchronized boolean activateFetched() {
        if (m_Fetched == null) {
            return false;
        }
        m_Active = m_Fetched;
        m_Fetched = null;
        return true;
    }

    public synchronized FirebaseRemoteConfigInfo getInfo() {
        long fetchTimeMillis = m_LastFetchMillis;
        return () -> fetchTimeMillis;
    }

    public synchronized String getString(String key) {
        if (m_Active.containsKey(key)) {
            return m_Active.get(key);
        }
        Object value = m_Defaults.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    public synchronized boolean getBoolean(String key) {
        String value = getString(key).toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
