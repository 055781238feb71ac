package com.telbevan.iot.ext.mqtt

import android.content.Context

/**
 * Hands list to manager.onRefresh if it is set. The context is unused.
 */
internal class OutputRefreshCallback(private val list: List<*>, private val manager: MqttManager) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        manager.onRefresh?.invoke(list)
    }
}
