/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.util;

/** Registered on TelinkContext for one event type; called on the main looper. */
public interface EventListener<T> {
    void performed(Event<T> event);
}
