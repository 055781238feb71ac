package com.telbevan.iot.ext.mqtt

import android.content.Context

/**
 * 状态变化
 */
internal class OnStateChangeCallback(private val map: HashMap<*, *>, private val manager: MqttManager) : Function1<Context, Unit> {
    /**
     * Every listener receives the same map instance. Null entries in onCommandList are skipped.
     */
    override fun invoke(context: Context) {
        manager.onCommandList.forEach {
            it?.invoke(map)
        }
    }
}
