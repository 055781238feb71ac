/*
 * Handles a bind result by running toWritableStringArray on the device list in a GlobalScope
 * coroutine, then emitting a "success" bind event with the result.
 */
package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class BindDeviceSuccessHandler(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {



    override fun invoke(devices: List<DeviceListBean>) {
        GlobalScope.launch {
            val defered = GlobalScope.async {
                toWritableStringArray(devices)
            }
            // await suspends only the launched coroutine, so invoke returns at once and the event
            // follows later.
            module.emitter.sendDeviceBindResultEvent("success", defered.await())

        }
    }
}
