/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

import android.os.Parcel;

/** The DeviceInfo of OTA status events (52 progress, 50 completed, 51 failed). */
public class OtaDeviceInfo extends DeviceInfo {
    /** Percent, 0 to 100. */
    public int progress;

    public OtaDeviceInfo() {
    }

    protected OtaDeviceInfo(Parcel in) {
        super(in);
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(progress);
    }

    public static final Creator<OtaDeviceInfo> CREATOR = new Creator<OtaDeviceInfo>() {
        @Override
        public OtaDeviceInfo createFromParcel(Parcel in) {
            return new OtaDeviceInfo(in);
        }

        @Override
        public OtaDeviceInfo[] newArray(int size) {
            return new OtaDeviceInfo[size];
        }
    };
}
