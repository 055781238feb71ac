/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values for one LightService call; the subclasses give the setters the app uses. */
public class Parameters {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public static LeUpdateParameters createUpdateParameters() {
        return new LeUpdateParameters();
    }

    public static LeAutoConnectParameters createAutoConnectParameters() {
        return new LeAutoConnectParameters();
    }

    public static LeRefreshNotifyParameters createRefreshNotifyParameters() {
        return new LeRefreshNotifyParameters();
    }

    Parameters set(String key, Object value) {
        values.put(key, value);
        return this;
    }

    Object get(String key) {
        return values.get(key);
    }

    String string(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    int integer(String key) {
        return ((Number) values.get(key)).intValue();
    }

    boolean bool(String key) {
        return (Boolean) values.get(key);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + values;
    }
}
