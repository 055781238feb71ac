package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

internal class UnbindDeviceSuccessHandler(
        private val module: IotManagerModule
) : Function1<List<DeviceListBean>, Unit> {

    override fun invoke(list: List<DeviceListBean>) {
        // Converts in a coroutine so the callback returns at once, then reports through an event,
        // not a promise.
        launch {
            val array = async {
                list.toWritableStringArray()
            }.await()
            module.emitter.sendDeviceUnbindResultEvent(
                "success", array
            )
        }
    }
}
