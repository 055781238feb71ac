package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * Each batch becomes one event, sent from a background coroutine after invoke returns.
 */
internal class DiscoverDeviceFound(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {
    override fun invoke(devices: List<DeviceListBean>) {
        launch {
            val array = async { devices.toWritableStringArray() }.await()
            module.emitter.sendDeviceDiscoveredEvent(array)
        }
    }
}
