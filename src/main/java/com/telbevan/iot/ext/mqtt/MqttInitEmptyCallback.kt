/*
 * A no-op handler that accepts an optional map and ignores it.
 */
package com.telbevan.iot.ext.mqtt

/**
 * 什么都不干
 */
internal object MqttInitEmptyCallback : Function1<Map<String, Any>?, Unit> {
    override fun invoke(map: Map<String, Any>?) {}
}
