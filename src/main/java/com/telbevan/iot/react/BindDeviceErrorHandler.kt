/*
 * Reports a failed device bind by emitting a "fail" bind-result event that carries the converted
 * device list.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class BindDeviceErrorHandler(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {
    override operator fun invoke(list: List<DeviceListBean>) {
        // Runs in a GlobalScope coroutine, so invoke returns before the event is sent.
        GlobalScope.launch {
            val array = GlobalScope.async { toWritableStringArray(list) }.await()
            module.emitter.sendDeviceBindResultEvent("fail", array)
        }
    }
}
