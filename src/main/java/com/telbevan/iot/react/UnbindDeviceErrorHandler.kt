/*
 * Sends the given DeviceListBean list through the module's emitter as an unbind result event
 * tagged "fail", after converting it with toWritableStringArray.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class UnbindDeviceErrorHandler(
        private val module: IotManagerModule
) : Function1<List<DeviceListBean>, Unit> {

    override fun invoke(list: List<DeviceListBean>) {
        // Both the conversion and the send run in a GlobalScope coroutine, so invoke does not wait
        // for them.
        GlobalScope.launch {
            val array = GlobalScope.async {
                toWritableStringArray(list)
            }.await()
            module.emitter.sendDeviceUnbindResultEvent(
                "fail", array
            )
        }
    }
}
