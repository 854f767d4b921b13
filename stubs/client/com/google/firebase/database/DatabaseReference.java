/*
 * Stand-in for Firebase Realtime Database's reference: one path in the in-memory tree of
 * FirebaseDatabase.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    private final FirebaseDatabase m_Database;
    final List<String> m_Path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        m_Database = database;
        m_Path = Collections.unmodifiableList(path);
    }

    static List<String> append(List<String> base, String pathString) {
        List<String> path = new ArrayList<>(base);
        for (String part : pathString.split("/")) {
            if (!part.isEmpty()) {
                path.add(part);
            }
        }
        return path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(m_Database, append(m_Path, pathString));
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        m_Database.write(this, Collections.singletonMap(m_Path, value), listener);
    }

    public void removeValue() {
        setValue(null, null);
    }

    /**
     * Each key is a path below this reference ("/c1/items/i7" is three levels down); all of them
     * are written at once.
     */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            writes.put(append(m_Path, entry.getKey()), entry.getValue());
        }
        m_Database.write(this, writes, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        m_Database.addListener(m_Path, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        m_Database.addListener(m_Path, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        m_Database.removeListener(m_Path, listener);
    }

    /**
     * The in-memory tree is always current, so there is nothing to keep synced.
     */
    public void keepSynced(boolean keepSynced) {
    }
}
