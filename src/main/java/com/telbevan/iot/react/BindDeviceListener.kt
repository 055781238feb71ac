package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

internal class BindDeviceListener(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {



    override fun invoke(devices: List<DeviceListBean>) {
        launch {
            val defered = async {
                toWritableStringArray(devices)
            }
            // The bind result is always "success" here, sent with the converted device array once
            // awaited.
            module.emitter.sendDeviceBindResultEvent("success", defered.await())

        }
    }
}
