package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

internal class DevicesProvideListener(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {

    override fun invoke(devices: List<DeviceListBean>) {
        // invoke returns at once; conversion runs in a background coroutine and the delete event
        // waits for it.
        launch {
            val defered = async {
                toWritableStringArray(devices)
            }
            module.emitter.sendDeviceDeleteEvent(defered.await())
        }
    }
}
