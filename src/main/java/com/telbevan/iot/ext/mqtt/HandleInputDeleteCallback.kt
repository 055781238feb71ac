package com.telbevan.iot.ext.mqtt

import android.content.Context

/**
 * Passes list to manager.onDelete when it is set. Otherwise it does nothing, and the context is
 * unused.
 */
internal class HandleInputDeleteCallback(private val list: ArrayList<*>, private val manager: MqttManager) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        manager.onDelete?.invoke(list)
    }
}
