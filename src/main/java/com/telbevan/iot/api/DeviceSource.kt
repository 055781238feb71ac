package com.telbevan.iot.api

import com.telbevan.iot.api.bean.DeviceListBean

/**
 * A manager that keeps its own copy of the device list. The core hands it the devices of its net
 * whenever the list is synced, refreshed or deleted.
 */
interface DeviceSource {
    fun onSyncDevices(devices: List<DeviceListBean>)

    fun onDeleteDevices(devices: List<DeviceListBean>)
}
