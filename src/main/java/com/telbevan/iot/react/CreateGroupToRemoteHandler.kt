/*
 * Serializes a created remote group with toJsonString and emits the string as the
 * create-remote-group result event.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CreateGroupToRemoteHandler(private val module: IotManagerModule) : (DeviceListBean) -> Unit {
    override fun invoke(group: DeviceListBean) {
        // invoke returns at once; the conversion and the emission happen later in a background
        // coroutine.
        GlobalScope.launch {
            val string = GlobalScope.async { toJsonString(group) }.await()
            module.emitter.sendCreateRemoteGroupResultEvent(string)
        }
    }

}
