package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

internal class RenameDeviceSuccessHandler(
        private val promise: Promise?
) : Function1<DeviceListBean, Unit> {

    override fun invoke(bean: DeviceListBean) {
        launch {
            // Serialization runs in a coroutine, so this callback returns at once; a null promise
            // resolves nothing.
            val json = async {
                toJsonString(bean)
            }.await()
            promise?.resolve(json)
        }
    }
}
