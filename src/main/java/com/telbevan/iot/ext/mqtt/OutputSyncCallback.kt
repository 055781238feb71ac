package com.telbevan.iot.ext.mqtt

import android.content.Context

/**
 * Hands list to manager.onSync if it is set. The context is unused.
 */
internal class OutputSyncCallback(private val list: List<*>, private val manager: MqttManager) : Function1<Context, Unit> {
    override fun invoke(context: Context) {
        manager.onSync?.invoke(list)
    }
}
