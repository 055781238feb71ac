/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

/** autoConnect: log in to a light of this mesh (the given MAC, or the strongest when null). */
public class LeAutoConnectParameters extends Parameters {
    public LeAutoConnectParameters setMeshName(String meshName) {
        set("meshName", meshName);
        return this;
    }

    public LeAutoConnectParameters setPassword(String password) {
        set("password", password);
        return this;
    }

    public LeAutoConnectParameters autoEnableNotification(boolean enable) {
        set("autoEnableNotification", enable);
        return this;
    }

    public LeAutoConnectParameters setTimeoutSeconds(int seconds) {
        set("timeoutSeconds", seconds);
        return this;
    }

    public LeAutoConnectParameters setConnectMac(String mac) {
        set("connectMac", mac);
        return this;
    }
}
