/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth;

import android.util.Log;

public final class TelinkLog {
    private static final String TAG = "TelinkBluetoothSDK";

    private TelinkLog() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }
}
