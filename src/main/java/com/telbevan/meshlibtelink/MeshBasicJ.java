/*
 * Drives the Telink mesh service through three steps that share the four credential fields:
 * scanning for lights still advertising the factory mesh name, moving chosen devices from the
 * factory name and password to the mesh name and password, and auto-connecting with the mesh
 * credentials. Callers set the fields before calling, since each method reads them at call time
 * and all of them default to empty strings.
 */
package com.telbevan.meshlibtelink;

import android.text.TextUtils;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.Parameters;

public class MeshBasicJ {

    public String factoryName = "";
    public String factoryPassword = "";
    public String meshName = "";
    public String meshPassword = "";

    public void startScan(int timeoutSeconds) {
        LeScanParameters params = LeScanParameters.create();
        params.setMeshName(factoryName);
        params.setOutOfMeshName("out_of_mesh");
        params.setTimeoutSeconds(timeoutSeconds);
        params.setScanMode(false);
        TelinkLightService.Instance().startScan(params);
    }

    /**
     * Moves the devices in dev from factoryName and factoryPassword to meshName and meshPassword,
     * the same pair that autoConnect later uses.
     */
    public void updateMesh(DeviceInfo... dev) {
        // update the mesh
        LeUpdateParameters params = Parameters.createUpdateParameters();
        params.setOldMeshName(factoryName);
        params.setOldPassword(factoryPassword);
        params.setNewMeshName(meshName);
        params.setNewPassword(meshPassword);
        params.setUpdateDeviceList(dev);

        TelinkLightService.Instance().updateMesh(params);
    }

    public void autoConnect(String mac) {
        if (TelinkLightService.Instance() == null) {
            return;
        }
        // auto connect
        LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
        connectParams.setMeshName(meshName);
        connectParams.setPassword(meshPassword);
        connectParams.autoEnableNotification(true);
        connectParams.setTimeoutSeconds(10);
        
        // TextUtils.isEmpty is true for both null and an empty string, so either value is passed
        // on as null rather than as an empty MAC.
        if (!TextUtils.isEmpty(mac)) {
            connectParams.setConnectMac(mac);
        } else {
            connectParams.setConnectMac(null);
        }

        TelinkLightService.Instance().autoConnect(connectParams);
    }
}
