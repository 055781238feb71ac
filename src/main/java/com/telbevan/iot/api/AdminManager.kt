package com.telbevan.iot.api

import com.telbevan.iot.api.bean.DeviceListBean

/**
 * The channel that keeps the account's device list (the cloud): it provides the list and takes
 * the changes made on the phone.
 */
interface AdminManager : Manager {
    fun deviceProvideListener(
        onSync: ((List<DeviceListBean>) -> Unit)?,
        onRefresh: ((List<DeviceListBean>) -> Unit)?,
        onDelete: ((List<DeviceListBean>) -> Unit)?
    )

    fun uploadDevices(devices: List<DeviceListBean>, onSuccess: (() -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)
    fun deleteDevices(devices: List<DeviceListBean>, onSuccess: (() -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)
    fun queryDevicesStatus(onSuccess: (() -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)
    fun syncDevices(onSuccess: (() -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)
}
