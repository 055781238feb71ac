package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class BindDeviceListHandler(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {
    override operator fun invoke(list: List<DeviceListBean>) {
        // Runs in a coroutine, so invoke returns before the list is converted and the "fail" event
        // is sent.
        launch {
            val array = async { list.toWritableStringArray() }.await()
            module.emitter.sendDeviceBindResultEvent("fail", array)
        }
    }
}
