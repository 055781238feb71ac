package com.telbevan.iot.ext.mqtt

import android.content.Context

/**
 * Hands list to manager.onDelete if it is set. The context is unused.
 */
internal class OutputDeleteCallback(private val list: ArrayList<*>, private val manager: MqttManager) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        manager.onDelete?.invoke(list)
    }
}
