/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;

/** A light's link status changed (args: its DeviceInfo, whose status field holds the new status; an OtaDeviceInfo for OTA progress). */
public class DeviceEvent extends Event<String> {
    public static final String STATUS_CHANGED = "com.telink.bluetooth.light.EVENT_STATUS_CHANGED";

    private final DeviceInfo args;

    public DeviceEvent(String type, DeviceInfo args) {
        super(type);
        this.args = args;
    }

    public DeviceInfo getArgs() {
        return args;
    }
}
