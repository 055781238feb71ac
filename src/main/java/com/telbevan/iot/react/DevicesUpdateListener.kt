/*
 * Converts an updated device list with toWritableStringArray, then emits it as a device update
 * event.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DevicesUpdateListener(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {

    override fun invoke(list: List<DeviceListBean>) {
        // invoke returns at once, and separate launches are not ordered, so close updates may
        // arrive out of order.
        GlobalScope.launch {
            val stringList = GlobalScope.async { toWritableStringArray(list) }.await()
            module.emitter.sendDeviceUpdateEvent(stringList)
        }
    }
}
