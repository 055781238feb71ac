/*
 * Base class for request/reply tasks. Each instance gets a random requestId. Incoming objects
 * reach the typed onMessage only when they are OutputBean replies carrying that id. finished is
 * flipped once, which notifies onFinishListener.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.bean.OutputBean
import com.telbevan.iot.ext.mqtt.MqttManager
import com.telbevan.iot.ext.mqtt.itask.TimeoutTask
import java.util.UUID
import kotlin.properties.Delegates

abstract class NCommonTask(
        var timeoutMillis: Long?
) : TimeoutTask {

    protected var manager: MqttManager? = null

    /**
     * Defaults to 5000 when no timeout is given.
     */
    override val timeout: Long = timeoutMillis ?: 5000L

    override var onFinishListener: ((Boolean) -> Unit)? = null

    /**
     * Every assignment, not just a change of value, invokes the listener with the new value.
     */
    override var finished: Boolean by Delegates.observable(false) { _, _, newValue ->
        onFinishListener?.invoke(newValue)
    }

    protected val requestId: String = UUID.randomUUID().toString()
    override fun onMessage(msg: Any): Boolean {

        val bean: OutputBean = try {
            msg as OutputBean
        } catch (ex: Exception) {
            ex.printStackTrace()
            return false
        }

        // 只处理本任务请求的回复
        if (requestId != bean.requestId) return false

        onMessage(bean)

        return true
    }

    override fun onComplete(result: Any?) {
        if (finished) return
        finished = true
    }

    abstract fun onMessage(bean: OutputBean)

    /**
     * Returns the task itself for chaining. Until this is called, manager is null and the
     * subclasses' send calls do nothing.
     */
    fun withManager(manager: MqttManager) = this.apply { this.manager = manager }

}
