/*
 * Converts a device bean to a JSON string with toJsonString on a GlobalScope coroutine, then emits
 * it through the module's emitter as an add-to-group result.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AddDeviceToGroupListener(private val module: IotManagerModule) : (DeviceListBean) -> Unit {

    override fun invoke(bean: DeviceListBean) {
        GlobalScope.launch {
            val json = GlobalScope.async { toJsonString(bean) }.await()
            module.emitter.sendAddDeviceToGroupResultEvent(json)
        }
    }
}
