/*
 * Describes one channel that the entry manager can drive: its connection, listeners and device
 * operations. Multi-device bind and unbind, grouping and the listener pairs must be implemented.
 * Single-device bind and unbind and Wi-Fi set-up have defaults that report
 * FinishStates.NotSupported without touching onResult.
 */
package com.telbevan.iot.api

import android.content.Context
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.WlanBean

/**
 * One network channel (mesh, wan, lan): its connection, controller, OTA handler and the devices
 * it reaches. All onFinish callbacks receive a [FinishStates] state.
 */
interface Manager {
    val connected: Boolean
    val controller: Controller?
    val otaHandler: OtaHandler?
    val bindDeviceCloudConfirmEnable: Boolean

    /**
     * configInfo and onInitState are optional; changeConfig later takes a non-null map.
     */
    fun init(context: Context, configInfo: Map<String, Any>? = null, onInitState: ((InitState) -> Unit)? = null)
    fun changeConfig(configInfo: Map<String, Any>)
    fun release()
    fun disconnect()
    fun autoConnect(deviceId: String? = null)

    /**
     * Each add has a matching remove that must get the same function instance, because lambdas
     * compare by identity.
     */
    fun addConnStateListener(onStateChange: (ConnState) -> Unit)
    fun removeConnStateListener(onStateChange: (ConnState) -> Unit)
    fun addStateProvideListener(state: (List<DeviceListBean>) -> Unit)
    fun removeStateProvideListener(state: (List<DeviceListBean>) -> Unit)
    fun addCommandListener(onCommand: (Map<String, Any>) -> Unit)
    fun removeCommandListener(onCommand: (Map<String, Any>) -> Unit)

    fun discoverDevice(onResult: (List<DeviceListBean>) -> Unit, onFinish: ((Int) -> Unit)?)
    fun stopDiscoverDevice()

    /**
     * onCloudConfirm defaults to null; when it is set, it receives the device facts to confirm
     * together with a Promise.
     */
    fun bindDevice(
        deviceIds: List<String>, extraInfo: Map<String, Any>?,
        onResult: (List<DeviceListBean>) -> Unit, onFail: ((List<DeviceListBean>) -> Unit)?,
        onFinish: ((Int) -> Unit)?, onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)? = null
    )

    fun unbindDevice(
        deviceIds: List<String>, onResult: (List<DeviceListBean>) -> Unit,
        onFail: ((List<DeviceListBean>) -> Unit)?, onFinish: ((Int) -> Unit)?
    )

    /**
     * A channel that binds one device at a time overrides this; the default does not support it.
     */
    fun bindDevice(
        deviceId: String, extraInfo: Map<String, Any>?,
        onResult: (DeviceListBean) -> Unit, onFail: ((String) -> Unit)?,
        onFinish: ((Int) -> Unit)?, onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)? = null
    ) {
        // Only onFinish is called, so onResult and onFail never fire; with a null onFinish the
        // caller hears nothing at all.
        onFinish?.invoke(FinishStates.NotSupported.state)
    }

    fun unbindDevice(deviceId: String, onResult: (DeviceListBean) -> Unit, onFail: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        onFinish?.invoke(FinishStates.NotSupported.state)
    }

    /**
     * Wi-Fi set-up of a device; channels that can't do it report NotSupported.
     */
    fun scanWlan(deviceId: String?, extraParam: Map<String, Any>?, onResult: (List<WlanBean>) -> Unit, onFinish: ((Int) -> Unit)?) {
        onFinish?.invoke(FinishStates.NotSupported.state)
    }

    fun connectWlan(deviceId: String?, map: Map<String, Any>, onSuccess: (DeviceListBean) -> Unit, onFail: ((Int) -> Unit)?) {
        // This method has no onFinish parameter, so NotSupported goes to onFail instead, and
        // onSuccess never fires.
        onFail?.invoke(FinishStates.NotSupported.state)
    }

    /**
     * groupId may be null when adding but not when removing.
     */
    fun addDeviceToGroup(
        deviceIds: List<String>, groupId: String?, extraInfo: Map<String, Any>?,
        onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?
    )

    fun removeDeviceFromGroup(
        deviceIds: List<String>, groupId: String, extraInfo: Map<String, Any>?,
        onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?
    )
}
