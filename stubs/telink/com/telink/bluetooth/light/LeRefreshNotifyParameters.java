/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

/** autoRefreshNotify: how many status rounds, and the interval between them in milliseconds. */
public class LeRefreshNotifyParameters extends Parameters {
    public LeRefreshNotifyParameters setRefreshRepeatCount(int count) {
        set("repeatCount", count);
        return this;
    }

    public LeRefreshNotifyParameters setRefreshInterval(int millis) {
        set("interval", millis);
        return this;
    }
}
