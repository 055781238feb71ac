package com.telbevan.meshlibtelink;

import com.telink.bluetooth.light.LightService;
import com.telink.bluetooth.light.Manufacture;

/**
 * The app's light service: the Telink SDK's LightService, reachable through the static instance
 * that MeshBasic and MeshOtaHandler use. TelinkContext.startLightService creates it; the instance
 * is set in onCreate and cleared in onDestroy, so Instance() is null while no service runs.
 */
public class TelinkLightService extends LightService {

    private static volatile TelinkLightService instance;

    public static TelinkLightService Instance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    /** True while logged in to a light of the mesh (commands can be sent). */
    public boolean isLogin() {
        return isLoggedIn();
    }

    /** The MAC address of the light the phone is connected to, or null. */
    public String getConnectedDevice() {
        return getConnectedMac();
    }

    /** Queued behind the previous commands, one per AdvanceStrategy command period. */
    public boolean sendCommandNoResponse(byte opcode, int address, byte[] params) {
        return sendCommand(opcode, Manufacture.getDefault().getVendorId(), address, params, false);
    }

    /** Sent at once, ahead of the queued commands. */
    public boolean sendCommandNoResponseImmediate(byte opcode, int address, byte[] params) {
        return sendCommand(opcode, Manufacture.getDefault().getVendorId(), address, params, true);
    }

    public boolean sendVendorCommand(byte opcode, int vendorId, int address, byte[] params) {
        return sendCommand(opcode, vendorId, address, params, false);
    }

    /** As sendVendorCommand, sent at once, ahead of the queued commands. */
    public boolean sendVendorCommandImmediate(byte opcode, int vendorId, int address, byte[] params) {
        return sendCommand(opcode, vendorId, address, params, true);
    }

    /** The 20-byte command frame for opcode, address and params; encrypt may be null (no). */
    public byte[] buildCommand(byte opcode, int address, byte[] params, Boolean encrypt) {
        return buildFrame(opcode, Manufacture.getDefault().getVendorId(), address, params,
                Boolean.TRUE.equals(encrypt));
    }
}
