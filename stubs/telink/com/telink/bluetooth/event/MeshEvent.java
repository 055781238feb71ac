/*
 * Stand-in of the Telink Bluetooth mesh SDK (a device library that cannot be had), for local runs
 * and tests. Only what the app's code calls is here, written from its callers.
 */
package com.telink.bluetooth.event;

import com.telink.util.Event;

/** Mesh-wide news: updateMesh finished, no light of the mesh in reach, or an error. */
public class MeshEvent extends Event<String> {
    public static final String UPDATE_COMPLETED = "com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED";
    public static final String OFFLINE = "com.telink.bluetooth.light.EVENT_OFFLINE";
    public static final String ERROR = "com.telink.bluetooth.light.EVENT_ERROR";

    public MeshEvent(String type) {
        super(type);
    }
}
