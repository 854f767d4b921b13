/*
 * Part of the Firebase Realtime Database stand-in: turns values into the stored JSON form (maps,
 * strings, booleans and longs; lists become maps keyed "0", "1", ...; objects become maps of their
 * public fields) and reads that form back into a requested type.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class TreeMapper {

    static Object toTree(Object value) {
        // Only strings, booleans and longs stay scalar here. Firebase stores an Integer or Double
        // as a number, but this stub sends it to the field branch. It has no instance fields
        // there, so it becomes an empty map and is dropped.
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long) {
            return value;
        }
        Map<String, Object> node = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(node, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof Collection) {
            int index = 0;
            for (Object item : (Collection<?>) value) {
                putChild(node, String.valueOf(index++), item);
            }
        } else {
            // Unlike Firebase, public getters are ignored: only public fields are stored.
            for (Field field : storedFields(value.getClass())) {
                try {
                    putChild(node, field.getName(), field.get(value));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putChild(Map<String, Object> node, String key, Object value) {
        Object child = toTree(value);
        if (child != null) {
            node.put(key, child);
        }
    }

    private static List<Field> storedFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isAnnotationPresent(Exclude.class)) {
                fields.add(field);
            }
        }
        return fields;
    }

    static Object fromTree(Object node, Type type) {
        if (node == null) {
            return null;
        }
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        // Firebase converts a stored long to an int or double field. Here such a type falls
        // through to the Map cast and fails.
        if (raw == Object.class || raw == String.class || raw == Boolean.class || raw == boolean.class || raw == Long.class || raw == long.class) {
            return node;
        }
        Map<?, ?> children = (Map<?, ?>) node;
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                map.put((String) entry.getKey(), fromTree(entry.getValue(), typeArgument(type, 1)));
            }
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Map<Integer, Object> ordered = new TreeMap<>();
            for (Map.Entry<?, ?> entry : children.entrySet()) {
                ordered.put(Integer.valueOf((String) entry.getKey()), entry.getValue());
            }
            List<Object> items = new ArrayList<>();
            for (Object item : ordered.values()) {
                items.add(fromTree(item, typeArgument(type, 0)));
            }
            return items;
        }
        try {
            Object object = raw.getDeclaredConstructor().newInstance();
            // Stored keys with no matching field are skipped silently, where Firebase logs a
            // warning.
            for (Field field : storedFields(raw)) {
                Object value = fromTree(children.get(field.getName()), field.getGenericType());
                if (value != null) {
                    field.set(object, value);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + raw.getName() + " from the database", e);
        }
    }

    private static Type typeArgument(Type type, int index) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[index] : Object.class;
    }
}
