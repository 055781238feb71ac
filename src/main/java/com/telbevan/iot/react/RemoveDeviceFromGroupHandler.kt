/*
 * Converts the received bean with toJsonString in a background coroutine, then emits the result
 * through the module's emitter as the remove-from-group result event; invoke returns at once.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RemoveDeviceFromGroupHandler(private val module: IotManagerModule) : (DeviceListBean) -> Unit {
    override fun invoke(bean: DeviceListBean) {
        GlobalScope.launch {
            val resultJson = GlobalScope.async { toJsonString(bean) }.await()
            module.emitter.sendRemoveDeviceFromGroupResultEvent(resultJson)
        }
    }
}
