/*
 * Stand-in of the React Native bridge (react-android needs JNI libraries built for Android, which
 * do not load on a JVM): only the members this project calls, backed by plain Java objects.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

/** An array the JS side reads: numbers are doubles, as JS has them. */
public class JavaOnlyArray implements WritableArray {
    final List<Object> values = new ArrayList<>();

    public void pushInt(int value) { values.add((double) value); }

    public void pushString(String value) { values.add(value); }

    public void pushMap(ReadableMap value) { values.add(value); }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> list = new ArrayList<>();
        for (Object value : values) list.add(JavaOnlyMap.plain(value));
        return list;
    }

    @Override
    public String toString() { return Arguments.toJson(this); }
}
