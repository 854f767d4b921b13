/*
 * Stand-in for the Firebase Realtime Database client (firebase-database is not served): one
 * in-memory JSON tree shared by the whole process, standing for the server and its local copy.
 * Writes apply at once and value listeners hear about every change under, at or above their path
 * on the main thread. While offline, writes still apply locally and their completion listeners
 * wait until the database is online again.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase s_Instance;

    private final Handler m_MainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> m_Root = new HashMap<>();
    private final List<Registration> m_Registrations = new ArrayList<>();
    private final List<Runnable> m_WaitingCompletions = new ArrayList<>();
    private boolean m_Online = true;

    private static class Registration {
        final List<String> path;
        final ValueEventListener listener;
        Object lastValue;

        Registration(List<String> path, ValueEventListener listener, Object lastValue) {
            this.path = path;
            this.listener = listener;
            this.lastValue = lastValue;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (s_Instance == null) {
            s_Instance = new FirebaseDatabase();
        }
        return s_Instance;
    }

    /**
     * The tree lives in memory only, so the setting changes nothing.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.append(new ArrayList<>(), path));
    }

    public synchronized void goOffline() {
        m_Online = false;
    }

    public synchronized void goOnline() {
        m_Online = true;
        for (Runnable completion : m_WaitingCompletions) {
            m_MainHandler.post(completion);
        }
        m_WaitingCompletions.clear();
    }

    synchronized void write(DatabaseReference ref, Map<List<String>, Object> writes, DatabaseReference.CompletionListener listener) {
        for (Map.Entry<List<String>, Object> entry : writes.entrySet()) {
            put(entry.getKey(), TreeMapper.toTree(entry.getValue()));
        }
        for (Registration registration : m_Registrations) {
            Object value = get(registration.path);
            if (!Objects.equals(value, registration.lastValue)) {
                registration.lastValue = value;
                deliver(registration.listener, value);
            }
        }
        if (listener != null) {
            Runnable completion = () -> listener.onComplete(null, ref);
            if (m_Online) {
                m_MainHandler.post(completion);
            } else {
                m_WaitingCompletions.add(completion);
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean once) {
        Object value = get(path);
        if (!once) {
            m_Registrations.add(new Registration(path, listener, value));
        }
        deliver(listener, value);
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        m_Registrations.removeIf(registration -> registration.listener == listener && registration.path.equals(path));
    }

    private void deliver(ValueEventListener listener, Object value) {
        DataSnapshot snapshot = new DataSnapshot(value);
        m_MainHandler.post(() -> listener.onDataChange(snapshot));
    }

    /**
     * Returns a copy of the node at the path, or null when there is none.
     */
    private Object get(List<String> path) {
        Object node = m_Root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return TreeMapper.toTree(node);
    }

    /**
     * Stores the value at the path, creating the parents it needs; a null value removes the node,
     * and parents left empty are removed with it.
     */
    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            m_Root.clear();
            if (value instanceof Map) {
                m_Root.putAll((Map<String, Object>) value);
            }
            return;
        }
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = m_Root;
        for (String key : path.subList(0, path.size() - 1)) {
            parents.add(node);
            Object child = node.get(key);
            if (!(child instanceof Map)) {
                child = new HashMap<String, Object>();
                node.put(key, child);
            }
            node = (Map<String, Object>) child;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
            parents.get(i).remove(path.get(i));
            node = parents.get(i);
        }
    }
}
