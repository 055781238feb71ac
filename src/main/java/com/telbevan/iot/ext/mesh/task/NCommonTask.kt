/*
 * Base for mesh tasks that send a command and may wait for a reply: an incoming message reaches a
 * subclass only when its opcode equals a positive response opcode, and completion is recorded once
 * through the observable finished flag, which notifies the finish listener on each assignment.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.ext.mesh.MeshController
import com.telbevan.iot.ext.mesh.itask.TimeoutTask
import kotlin.properties.Delegates

abstract class NCommonTask(var timeoutMillis: Long?) : TimeoutTask {
    override var onFinishListener: ((Boolean) -> Unit)? = null

    override var finished: Boolean by Delegates.observable(false) { _, _, newValue ->
        onFinishListener?.invoke(newValue)
    }

    override val timeout: Long = timeoutMillis ?: 5000L

    /**
     * 如果返回-1时，不等待响应
     */
    abstract fun getRespOps(): Int

    abstract fun onMessage(devAddress: Int, data: IntArray)

    override fun onMessage(ops: Int, devAddress: Int, data: IntArray): Boolean {
        if (getRespOps() <= 0) {
            return false
        }
        if (ops != getRespOps()) {
            return false
        }

        onMessage(devAddress, data)
        return true
    }

    override fun onComplete(obj: Any?) {
        if (finished) {
            return
        }
        finished = true
    }

    protected lateinit var meshController: MeshController

    /**
     * Must be called before run or any send, since subclasses use this lateinit controller and
     * would otherwise throw on access.
     */
    fun withMeshController(meshController: MeshController): NCommonTask {
        this.meshController = meshController
        return this
    }
}
