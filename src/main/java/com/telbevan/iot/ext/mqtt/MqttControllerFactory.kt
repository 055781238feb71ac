/*
 * Returns a new MqttController on every invocation, usable as a function value.
 */
package com.telbevan.iot.ext.mqtt

/**
 * MqttController实例化
 */
internal object MqttControllerFactory : Function0<MqttController> {
    override fun invoke() = MqttController()
}
