/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

/** Pacing of queued commands: sendCommandNoResponse leaves one command per period. */
public class AdvanceStrategy {
    private static final AdvanceStrategy DEFAULT = new AdvanceStrategy();
    private volatile int commandPeriod = 320;

    public static AdvanceStrategy getDefault() {
        return DEFAULT;
    }

    public void setCommandPeriod(int commandPeriod) {
        this.commandPeriod = commandPeriod;
    }

    public int getCommandPeriod() {
        return commandPeriod;
    }
}
