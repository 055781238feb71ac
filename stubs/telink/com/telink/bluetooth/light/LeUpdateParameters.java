/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.light;

/** updateMesh: move the listed lights from the old mesh name/password to the new ones. */
public class LeUpdateParameters extends Parameters {
    public LeUpdateParameters setOldMeshName(String name) {
        set("oldMeshName", name);
        return this;
    }

    public LeUpdateParameters setOldPassword(String password) {
        set("oldPassword", password);
        return this;
    }

    public LeUpdateParameters setNewMeshName(String name) {
        set("newMeshName", name);
        return this;
    }

    public LeUpdateParameters setNewPassword(String password) {
        set("newPassword", password);
        return this;
    }

    public LeUpdateParameters setUpdateDeviceList(DeviceInfo... devices) {
        set("devices", devices);
        return this;
    }

    DeviceInfo[] devices() {
        return (DeviceInfo[]) get("devices");
    }
}
