/*
 * Handles a device sync from the provider: it logs the count, notifies every onSyncList listener
 * with the whole list, updates impl.deviceList, then forwards to each non-WAN DeviceSource manager
 * only the devices on its own network.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.DeviceSource
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.library.log.logd

class DeviceProvideOnSyncListener(private val impl: IotManagerImpl): (List<DeviceListBean>) -> Unit
{
    override fun invoke(devices: List<DeviceListBean>) {
        logd(
            impl.TAG,
            "deviceProvideListener onSync ${devices.size}"
        )
        impl.onSyncList.forEach { func ->
            func.invoke(devices)
        }
        // Removing before adding keeps one entry per equal device; with [A, B] held and [B', C]
        // synced where B' equals B, the list becomes [A, B', C].
        impl.deviceList.removeAll(devices)
        impl.deviceList.addAll(devices)
        impl.managerMapList.forEach { (flag, manager) ->
            if (flag != NetFlag.WAN && manager is DeviceSource) {
                manager.onSyncDevices(
                    devices.filter { device ->
                        NetFlag.isNetSp(device.networkFlags, flag)
                    }
                )
            }
        }
    }
}
