/*
 * Handles a device state change by running toWritableStringArray on the list in a GlobalScope
 * coroutine, then emitting a state-changed event with the result.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class StatesProvideListener(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {

    override fun invoke(devices: List<DeviceListBean>) {
        GlobalScope.launch {
            val defered = GlobalScope.async {
                toWritableStringArray(devices)
            }
            // await suspends only the launched coroutine, so invoke returns before the event is
            // sent.
            module.emitter.sendDeviceStateChangedEvent(defered.await())
        }
    }
}
