package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class AddDeviceToGroupListener(private val module: IotManagerModule) : (DeviceListBean) -> Unit {

    override fun invoke(bean: DeviceListBean) {
        launch {
            // Serialization runs off the caller's thread, so invoke returns before the event is
            // emitted.
            val json = async { bean.toJsonString() }.await()
            module.emitter.sendAddDeviceToGroupResultEvent(json)
        }
    }
}
