/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

/** The phone's Bluetooth, as Android reports it (Robolectric's adapter under tests). */
public class LeBluetooth {
    private static final LeBluetooth INSTANCE = new LeBluetooth();

    public static LeBluetooth getInstance() {
        return INSTANCE;
    }

    public boolean isSupport(Context context) {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
