package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * Each removed device emits its own event, serialized to JSON off the caller's thread.
 */
internal class RemoveDeviceFromGroupHandler(private val module: IotManagerModule) : (DeviceListBean) -> Unit {
    override fun invoke(bean: DeviceListBean) {
        launch {
            val resultJson = async { bean.toJsonString() }.await()
            module.emitter.sendRemoveDeviceFromGroupResultEvent(resultJson)
        }
    }
}
