/*
 * Builds the handler for refreshed devices: after logging and notifying the onRefreshList
 * listeners, it replaces the matching entries in impl.deviceList and gives each non-WAN
 * DeviceSource manager the subset on its network.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.DeviceSource
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.library.log.logd

class DeviceProvideOnRefreshFactory(private val impl: IotManagerImpl): () -> (List<DeviceListBean>) -> Unit {
    /**
     * The removeAll followed by addAll works as an upsert by equals: stale copies are removed,
     * fresh ones are appended at the end, and devices not yet held are added too.
     */
    override fun invoke(): (List<DeviceListBean>) -> Unit = {
        logd(
            impl.TAG,
            "deviceProvideListener onRefresh ${it.size}"
        )
        impl.onRefreshList.forEach { func ->
            func.invoke(it)
        }
        impl.deviceList.removeAll(it)
        impl.deviceList.addAll(it)
        impl.managerMapList.forEach { (flag, manager) ->
            if (flag != NetFlag.WAN && manager is DeviceSource) {
                // Managers receive refreshes through onSyncDevices, the same call
                // DeviceProvideOnSyncListener uses.
                manager.onSyncDevices(
                    it.filter { device ->
                        NetFlag.isNetSp(device.networkFlags, flag)
                    }
                )
            }
        }
    }
}
