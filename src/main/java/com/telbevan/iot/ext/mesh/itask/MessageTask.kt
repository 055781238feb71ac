package com.telbevan.iot.ext.mesh.itask

/**
 * A mesh task fed with every notification of the mesh; onMessage returns whether this task
 * handled it.
 */
interface MessageTask {

    /**
     * TimeoutTaskDelegate overwrites this in run() and acts only on true.
     */
    var onFinishListener: ((Boolean) -> Unit)?

    var finished: Boolean

    /**
     * 任务开启
     */
    fun run()

    /**
     * 完成回调
     */
    fun onComplete(data: Any? = null)

    /**
     * @param ops the notification's opcode
     * @param devAddress the low 8 bits of the sending device's mesh address
     * @param data the notification's parameters, one unsigned byte each
     * @return true:消息被处理了。false:消息无法处理。
     */
    fun onMessage(ops: Int, devAddress: Int, data: IntArray): Boolean
}
