/*
 * Stand-in of the React Native bridge (react-android needs JNI libraries built for Android, which
 * do not load on a JVM): only the members this project calls, backed by plain Java objects.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A map the JS side reads: numbers are doubles, as JS has them. */
public class JavaOnlyMap implements WritableMap {
    final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int value) { values.put(key, (double) value); }

    public void putString(String key, String value) { values.put(key, value); }

    public void putBoolean(String key, boolean value) { values.put(key, value); }

    public void putDouble(String key, double value) { values.put(key, value); }

    public void putArray(String key, ReadableArray value) { values.put(key, value); }

    public void putMap(String key, ReadableMap value) { values.put(key, value); }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) map.put(e.getKey(), plain(e.getValue()));
        return map;
    }

    static Object plain(Object value) {
        if (value instanceof ReadableMap) return ((ReadableMap) value).toHashMap();
        if (value instanceof ReadableArray) return ((ReadableArray) value).toArrayList();
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(plain(o));
            return list;
        }
        return value;
    }

    @Override
    public String toString() { return Arguments.toJson(this); }
}
