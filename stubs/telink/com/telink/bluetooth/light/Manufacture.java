/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

/** The factory mesh name and vendor id; the lights still in the factory mesh answer to this name. */
public class Manufacture {
    private static final Manufacture DEFAULT = new Manufacture();
    private volatile String factoryName = "telink_mesh1";
    private volatile int vendorId = 0x0211;

    public static Manufacture getDefault() {
        return DEFAULT;
    }

    public void setFactoryName(String factoryName) {
        this.factoryName = factoryName;
    }

    public String getFactoryName() {
        return factoryName;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getVendorId() {
        return vendorId;
    }
}
