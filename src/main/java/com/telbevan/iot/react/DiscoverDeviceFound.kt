/*
 * Converts each received device list with toWritableStringArray in a background coroutine, then
 * emits the result through the module's emitter as a device-discovered event.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DiscoverDeviceFound(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {
    override fun invoke(devices: List<DeviceListBean>) {
        GlobalScope.launch {
            val array = GlobalScope.async { toWritableStringArray(devices) }.await()
            module.emitter.sendDeviceDiscoveredEvent(array)
        }
    }
}
