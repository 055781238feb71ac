package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class DevicesUpdateListener(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {

    override fun invoke(list: List<DeviceListBean>) {
        launch {
            // Conversion runs in the background; invoke returns at once, and overlapping updates
            // may emit in any order.
            val stringList = async { list.toWritableStringArray() }.await()
            module.emitter.sendDeviceUpdateEvent(stringList)
        }
    }
}
