/*
 * Stand-in of the React Native bridge (react-android needs JNI libraries built for Android, which
 * do not load on a JVM): only the members this project calls, backed by plain Java objects.
 */
package com.facebook.react.bridge;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.util.List;
import java.util.Map;

public class Arguments {
    private static final Gson gson = new GsonBuilder().serializeNulls()
            .registerTypeAdapter(Double.class, (JsonSerializer<Double>) (d, type, context) ->
                    new JsonPrimitive(d == Math.rint(d) && Math.abs(d) < 1e15 ? (Number) d.longValue() : d))
            .create();

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Maps and lists become their JS forms; numbers become doubles. */
    public static WritableArray makeNativeArray(List objects) {
        JavaOnlyArray array = new JavaOnlyArray();
        for (Object o : objects) array.values.add(toJs(o));
        return array;
    }

    public static WritableMap makeNativeMap(Map<String, Object> objects) {
        JavaOnlyMap map = new JavaOnlyMap();
        for (Map.Entry<String, Object> e : objects.entrySet()) map.values.put(e.getKey(), toJs(e.getValue()));
        return map;
    }

    /** Strings, booleans and nulls stay as they are. */
    @SuppressWarnings("unchecked")
    private static Object toJs(Object o) {
        if (o instanceof Number) return ((Number) o).doubleValue();
        if (o instanceof Map) return makeNativeMap((Map<String, Object>) o);
        if (o instanceof List) return makeNativeArray((List) o);
        return o;
    }

    /** The JSON text of a value as the JS side would see it. */
    public static String toJson(Object value) {
        return gson.toJson(JavaOnlyMap.plain(value));
    }
}
