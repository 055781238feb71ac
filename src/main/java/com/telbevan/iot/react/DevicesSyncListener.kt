/*
 * Converts a synced device list with toWritableStringArray on a GlobalScope coroutine, then emits
 * the result through the module's emitter as a device sync event.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DevicesSyncListener(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {

    override fun invoke(list: List<DeviceListBean>) {
        GlobalScope.launch {
            val stringList = GlobalScope.async { toWritableStringArray(list) }.await()
            module.emitter.sendDeviceSyncEvent(stringList)
        }
    }
}
