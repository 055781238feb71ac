/*
 * Creates a fresh MqttClient every time it is invoked.
 */
package com.telbevan.iot.ext.mqtt

/**
 * MqttClient实例化
 */
internal object MqttClientFactory : Function0<MqttClient> {
    override fun invoke() = MqttClient()
}
