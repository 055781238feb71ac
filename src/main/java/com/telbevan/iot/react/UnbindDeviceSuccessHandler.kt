/*
 * Sends the given DeviceListBean list through the module's emitter as an unbind result event
 * tagged "success", after converting it with toWritableStringArray.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class UnbindDeviceSuccessHandler(
        private val module: IotManagerModule
) : Function1<List<DeviceListBean>, Unit> {

    override fun invoke(list: List<DeviceListBean>) {
        // Both steps run in a GlobalScope coroutine, so the caller returns before the event is
        // sent.
        GlobalScope.launch {
            val array = GlobalScope.async {
                toWritableStringArray(list)
            }.await()
            module.emitter.sendDeviceUnbindResultEvent(
                "success", array
            )
        }
    }
}
