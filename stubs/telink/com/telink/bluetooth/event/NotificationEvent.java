/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.NotificationInfo;
import com.telink.util.Event;

/** A light's answer to the OTA state query and set-mode command (opcode 0xC7). */
public class NotificationEvent extends Event<String> {
    public static final String GET_DEVICE_STATE = "com.telink.bluetooth.light.GET_DEVICE_STATE";

    private final NotificationInfo args;

    public NotificationEvent(String type, NotificationInfo args) {
        super(type);
        this.args = args;
    }

    public NotificationInfo getArgs() {
        return args;
    }
}
