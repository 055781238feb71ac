/*
 * Callback pair for asynchronous MQTT operations, reporting success or failure with token data.
 */
package com.telbevan.iot.ext.mqtt

/**
 * mqtt 异步响应监听器
 */
interface ActionListener {
    fun onSuccess(mqttTokenMap: Map<String, Any>?)
    fun onFailure(mqttTokenMap: Map<String, Any>?, reason: Throwable?)
}
