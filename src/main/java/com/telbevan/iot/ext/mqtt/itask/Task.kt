/*
 * Base contract for asynchronous tasks: a completion flag, a start method, a completion callback
 * and a finish listener.
 */
package com.telbevan.iot.ext.mqtt.itask

/**
 * MQTT回调监听
 */

interface Task {

    var onFinishListener: ((Boolean) -> Unit)?

    /**
     * 任务开启
     */
    fun run()

    /**
     * 完成回调
     */
    fun onComplete(obj: Any?)

    var finished: Boolean
}
