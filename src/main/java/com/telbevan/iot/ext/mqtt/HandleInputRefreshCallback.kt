package com.telbevan.iot.ext.mqtt

import android.content.Context

/**
 * Passes deviceList to manager.onRefresh when it is set. The context argument is ignored.
 */
internal class HandleInputRefreshCallback(private val deviceList: List<*>, private val manager: MqttManager) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        manager.onRefresh?.invoke(deviceList)
    }
}
