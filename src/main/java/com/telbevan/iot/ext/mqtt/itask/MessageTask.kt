/*
 * Contract for a task that can consume incoming messages and report whether it handled them.
 */
package com.telbevan.iot.ext.mqtt.itask

interface MessageTask : Task {

    /**
     * @return boolean true:消息被处理了。false:消息无法处理。
     */
    fun onMessage(msg: Any): Boolean
}
