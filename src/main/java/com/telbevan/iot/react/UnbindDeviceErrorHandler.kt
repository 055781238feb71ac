package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

internal class UnbindDeviceErrorHandler(
        private val module: IotManagerModule
) : Function1<List<DeviceListBean>, Unit> {

    override fun invoke(list: List<DeviceListBean>) {
        launch {
            val array = async {
                list.toWritableStringArray()
            }.await()
            // Failure still carries a device list and goes out on the same event as success,
            // marked "fail".
            module.emitter.sendDeviceUnbindResultEvent(
                "fail", array
            )
        }
    }
}
