package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class DevicesSyncListener(private val module: IotManagerModule) : (List<DeviceListBean>) -> Unit {

    override fun invoke(list: List<DeviceListBean>) {
        launch {
            // Each call launches its own coroutine, so rapid syncs may reach the emitter out of
            // order.
            val stringList = async { list.toWritableStringArray() }.await()
            module.emitter.sendDeviceSyncEvent(stringList)
        }
    }
}
