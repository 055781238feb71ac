/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;

/** A light seen by a scan (args: its DeviceInfo), or the end of the scan. */
public class LeScanEvent extends Event<String> {
    public static final String LE_SCAN = "com.telink.bluetooth.light.EVENT_LE_SCAN";
    public static final String LE_SCAN_TIMEOUT = "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT";
    public static final String LE_SCAN_COMPLETED = "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED";

    private final DeviceInfo args;

    public LeScanEvent(String type, DeviceInfo args) {
        super(type);
        this.args = args;
    }

    public DeviceInfo getArgs() {
        return args;
    }
}
