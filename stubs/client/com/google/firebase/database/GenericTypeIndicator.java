/*
 * Stand-in for Firebase Realtime Database's GenericTypeIndicator: an anonymous subclass carries
 * the generic type a node is read as.
 */
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class GenericTypeIndicator<T> {
    Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
