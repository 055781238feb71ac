/*
 * Builds the handler for devices the provider deleted: it logs the count, notifies every
 * onDeleteList listener, drops the devices from impl.deviceList, then tells each non-WAN
 * DeviceSource manager which of them belong to its network.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.DeviceSource
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.library.log.logd

class DeviceProvideOnDeleteFactory(private val impl: IotManagerImpl): () -> (List<DeviceListBean>) -> Unit {
    /**
     * Listeners run before the removal, so during their callbacks impl.deviceList still holds the
     * deleted devices.
     */
    override fun invoke(): (List<DeviceListBean>) -> Unit = {
        logd(
            impl.TAG,
            "deviceProvideListener onDelete ${it.size}"
        )
        impl.onDeleteList.forEach { func ->
            func.invoke(it)
        }
        impl.deviceList.removeAll(it)
        impl.managerMapList.forEach { (flag, manager) ->
            if (flag != NetFlag.WAN && manager is DeviceSource) {
                // Each manager gets only devices for which NetFlag.isNetSp(networkFlags, flag)
                // holds, so its list may be empty.
                manager.onDeleteDevices(
                    it.filter { device ->
                        NetFlag.isNetSp(device.networkFlags, flag)
                    }
                )
            }
        }
    }
}
