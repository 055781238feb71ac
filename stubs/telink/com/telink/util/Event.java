/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.util;

/** An event of a type (the SDK's types are strings); the event classes with a payload add getArgs(). */
public class Event<T> {
    protected final T type;

    public Event(T type) {
        this.type = type;
    }

    public T getType() {
        return type;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + type + ")";
    }
}
