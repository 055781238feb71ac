/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

/** startScan: the mesh name (or out-of-mesh name) the lights must advertise, the timeout, and the scan mode (always all: false). */
public class LeScanParameters extends Parameters {
    public static LeScanParameters create() {
        return new LeScanParameters();
    }

    public LeScanParameters setMeshName(String meshName) {
        set("meshName", meshName);
        return this;
    }

    public LeScanParameters setOutOfMeshName(String outOfMeshName) {
        set("outOfMeshName", outOfMeshName);
        return this;
    }

    public LeScanParameters setTimeoutSeconds(int seconds) {
        set("timeoutSeconds", seconds);
        return this;
    }

    public LeScanParameters setScanMode(boolean singleScan) {
        set("scanMode", singleScan);
        return this;
    }
}
