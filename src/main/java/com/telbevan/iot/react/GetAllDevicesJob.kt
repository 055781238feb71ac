package com.telbevan.iot.react

import com.facebook.react.bridge.Callback
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

/**
 * Fetching and converting devices happen off the caller's thread, and start returns before the
 * callback fires.
 */
internal class GetAllDevicesJob(private val module: IotManagerModule,
                                private val callback: Callback) {
    fun start() {
        launch {
            val array = async {
                module.iotManager
                        .getAllDevice()
                        .toWritableStringArray()
            }.await()
            callback.invoke(array)
        }
    }
}
