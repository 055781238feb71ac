/*
 * Declares the app-facing calls that span every channel: listeners come in add/remove pairs,
 * device lists travel as DeviceListBean, and a NetFlag picks a channel where one is named. Since
 * lambdas compare by identity, a remove call only detaches a listener when it is given the same
 * function instance that was added.
 */
package com.telbevan.iot.api

import android.content.Context
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.WlanBean

/**
 * The SDK's entry to devices over every channel. All onFinish callbacks receive a [FinishStates]
 * state.
 */
interface IotManager {
    /**
     * Firmware upgrades across nets go through this handler; see IotOtaHandler for its listener
     * and check rules.
     */
    val iotOtaHandler: IotOtaHandler
    var debugEnabled: Boolean

    fun setOnMessageListener(onSend: ((String, String) -> Unit)?, onReceive: ((String, String) -> Unit)?)
    /**
     * configMap and onInitState may be left out; InitState defines only Initialized, so that is
     * the one state a callback can receive.
     */
    fun init(context: Context, configMap: Map<String, Any>? = null, onInitState: ((InitState) -> Unit)? = null)
    fun destroy()

    fun getAllDevice(): List<DeviceListBean>
    fun getConnectedNets(): MutableList<NetFlag>

    /**
     * The three callbacks are nullable, so a listener can watch only sync, refresh or delete
     * events and pass null for the rest.
     */
    fun addDevicesProvideListener(
        onDeviceSync: ((List<DeviceListBean>) -> Unit)?,
        onDeviceRefresh: ((List<DeviceListBean>) -> Unit)?,
        onDeviceDelete: ((List<DeviceListBean>) -> Unit)?
    )

    fun removeDevicesProvideListener(
        onDeviceSync: ((List<DeviceListBean>) -> Unit)?,
        onDeviceRefresh: ((List<DeviceListBean>) -> Unit)?,
        onDeviceDelete: ((List<DeviceListBean>) -> Unit)?
    )

    fun addStatesProvideListener(onStateChange: (List<DeviceListBean>) -> Unit)
    fun removeStatesProvideListener(onStateChange: (List<DeviceListBean>) -> Unit)
    fun addPermissionRequestListener(permissionReq: (String, String) -> Unit)
    fun removePermissionRequestListener(permissionReq: (String, String) -> Unit)
    fun addSettingRequestListener(settingReq: (String, String) -> Unit)
    fun removeSettingRequestListener(settingReq: (String, String) -> Unit)
    fun addConnectionStateListener(onConnectionChange: (NetFlag, Int) -> Unit)
    fun removeConnectionStateListener(onConnectionChange: (NetFlag, Int) -> Unit)

    fun autoConnect(deviceId: String? = null)
    fun scanWlan(deviceId: String?, extraParam: Map<String, Any>?, onResult: (List<WlanBean>) -> Unit, onFinish: ((Int) -> Unit)?)
    /**
     * Unlike Manager.connectWlan, success carries no device and onFail must be given.
     */
    fun connectWlan(deviceId: String?, map: Map<String, Any>, onSuccess: (() -> Unit), onFail: ((Int) -> Unit))
    fun discoverDevice(netFlag: NetFlag?, onResult: (List<DeviceListBean>) -> Unit, onFinish: ((Int) -> Unit)?)
    fun stopDiscoverDevice()
    /**
     * onResult and onFail each receive a list of DeviceListBean, so one call can report both kinds
     * of outcome.
     */
    fun bindDevice(deviceIds: List<String>, onResult: (List<DeviceListBean>) -> Unit, onFail: ((List<DeviceListBean>) -> Unit)?, onFinish: ((Int) -> Unit)?)
    fun unbindDevice(deviceIds: List<String>, forceDelete: Boolean?, onResult: (List<DeviceListBean>) -> Unit, onFail: ((List<DeviceListBean>) -> Unit)?, onFinish: ((Int) -> Unit)?)
    /**
     * groupId may be null here, while removeDeviceFromGroup requires one.
     */
    fun addDeviceToGroup(deviceIds: List<String>, groupId: String?, param: Map<String, Any>?, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?)
    fun removeDeviceFromGroup(deviceIds: List<String>, groupId: String, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?)
    fun deleteDevice(deviceId: String, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?)
    fun renameDevice(deviceId: String, newName: String, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?)
    fun createGroupToRemote(remoteId: String, groupNum: Int, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?)
    /**
     * Only an onFinish result comes back, with no per-device callback such as createGroupToRemote
     * has.
     */
    fun addGroupListToRemote(remoteId: String, groupIdIntList: List<Int>, onFinish: ((Int) -> Unit)?)
}
