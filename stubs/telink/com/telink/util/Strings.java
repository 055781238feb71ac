/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.util;

import java.nio.charset.Charset;

public final class Strings {
    private Strings() {
    }

    /** The string's bytes cut or zero-padded to length, as mesh names and passwords are sent. */
    public static byte[] stringToBytes(String str, int length) {
        byte[] out = new byte[length];
        byte[] src = str.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(src, 0, out, 0, Math.min(src.length, length));
        return out;
    }
}
