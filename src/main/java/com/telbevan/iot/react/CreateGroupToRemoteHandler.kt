package com.telbevan.iot.react

import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class CreateGroupToRemoteHandler(private val module: IotManagerModule) : (DeviceListBean) -> Unit {
    override fun invoke(group: DeviceListBean) {
        // Serializes the group inside a coroutine, so invoke returns before the event is sent.
        launch {
            val string = async { group.toJsonString() }.await()
            module.emitter.sendCreateRemoteGroupResultEvent(string)
        }
    }

}
