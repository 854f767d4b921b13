/*
 * Stand-in for Firebase Realtime Database's snapshot: a copy of one node of the tree, read into
 * the type the caller asks for.
 */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object m_Node;

    DataSnapshot(Object node) {
        m_Node = node;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) TreeMapper.fromTree(m_Node, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return (T) TreeMapper.fromTree(m_Node, typeIndicator.getType());
    }
}
