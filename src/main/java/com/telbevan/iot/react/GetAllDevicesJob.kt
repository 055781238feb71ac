/*
 * Fetches all devices from the module's manager, converts them in a background coroutine and
 * passes the result to the callback; start returns before that happens.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Callback
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class GetAllDevicesJob(private val module: IotManagerModule,
                                private val callback: Callback) {
    fun start() {
        GlobalScope.launch {
            val array = GlobalScope.async {
                toWritableStringArray(module.iotManager.getAllDevice())
            }.await()
            callback.invoke(array)
        }
    }
}
