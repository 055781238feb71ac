/*
 * Receives device state changes for one network, logs the whole list, and passes it with the fixed
 * NetFlag to impl.handleOnStateChange.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.library.log.logd

class InitManagersDeviceListener(val flag: NetFlag, val impl: IotManagerImpl) : (List<DeviceListBean>) -> Unit
{
    override fun invoke(devices: List<DeviceListBean>) {
        // The message embeds the list's toString, so it grows with the number of devices.
        logd(
            impl.TAG,
            "addStateProvideListener change:$devices"
        )
        impl.handleOnStateChange(flag, devices)
    }
}
