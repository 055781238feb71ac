/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A light's notification, as the local broadcast ACTION_NOTIFICATION carries it in EXTRA_NOTIFY:
 * opcode (e.g. 0xDC), source mesh address, the parameter bytes, and the light it came from.
 */
public class NotificationInfo implements Parcelable {
    public int opcode;
    public int src;
    public byte[] params;
    public DeviceInfo deviceInfo;

    public NotificationInfo() {
    }

    protected NotificationInfo(Parcel in) {
        opcode = in.readInt();
        src = in.readInt();
        params = in.createByteArray();
        deviceInfo = in.readParcelable(DeviceInfo.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(opcode);
        dest.writeInt(src);
        dest.writeByteArray(params);
        dest.writeParcelable(deviceInfo, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<NotificationInfo> CREATOR = new Creator<NotificationInfo>() {
        @Override
        public NotificationInfo createFromParcel(Parcel in) {
            return new NotificationInfo(in);
        }

        @Override
        public NotificationInfo[] newArray(int size) {
            return new NotificationInfo[size];
        }
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (byte b : params) {
                sb.append(String.format("%02x", b & 0xFF));
            }
        }
        return "NotificationInfo{opcode=0x" + Integer.toHexString(opcode) + ", src=" + src
                + ", params=" + sb + "}";
    }
}
