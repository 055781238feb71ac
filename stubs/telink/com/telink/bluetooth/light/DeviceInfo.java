/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

import android.os.Parcel;
import android.os.Parcelable;

/** A light as a scan, a status event or a notification describes it; the app reads and writes the fields. */
public class DeviceInfo implements Parcelable {
    public String macAddress;
    public String deviceName;
    public String meshName;
    public int meshAddress;
    public int productUUID;
    public int manufactureID;
    public String firmwareRevision;
    /** The link or update status that a DeviceEvent reports (0 connecting … 3 login, 4 logout, 10/12 update, 50-52 OTA). */
    public int status;

    public DeviceInfo() {
    }

    protected DeviceInfo(Parcel in) {
        macAddress = in.readString();
        deviceName = in.readString();
        meshName = in.readString();
        meshAddress = in.readInt();
        productUUID = in.readInt();
        manufactureID = in.readInt();
        firmwareRevision = in.readString();
        status = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(macAddress);
        dest.writeString(deviceName);
        dest.writeString(meshName);
        dest.writeInt(meshAddress);
        dest.writeInt(productUUID);
        dest.writeInt(manufactureID);
        dest.writeString(firmwareRevision);
        dest.writeInt(status);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    @Override
    public String toString() {
        return "DeviceInfo{mac=" + macAddress + ", name=" + deviceName + ", meshName=" + meshName
                + ", meshAddress=" + meshAddress + ", productUUID=0x" + Integer.toHexString(productUUID)
                + ", firmware=" + firmwareRevision + ", status=" + status + "}";
    }
}
