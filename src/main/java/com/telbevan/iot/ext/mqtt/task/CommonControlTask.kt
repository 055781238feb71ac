/*
 * Shared base for tasks that send a control command to a set of devices. Subclasses supply the
 * device ids and either a single execution or a list of executions. run reads these, builds one
 * EXECUTE request and sends it through manager to routingKey. If the subclass gives no execution
 * at all, run stops at once with Error. Replies are merged as in a group add: ids from SUCCESS
 * replies build up until their count equals the number of devices. onComplete reports the ids or a
 * state once, then clears its stored state.
 */
package com.telbevan.iot.ext.mqtt.task

import com.google.gson.Gson
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.bean.CommandListBean
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.InputBean
import com.telbevan.iot.api.bean.InputListBean
import com.telbevan.iot.api.bean.OutputBean
import com.telbevan.iot.api.bean.PayloadBean
import com.telbevan.iot.ext.mqtt.IotHelper

/**
 * 通用控制
 */
abstract class CommonControlTask(val routingKey: String, var onResult: ((List<String>) -> Unit)? = null, var onFinish: ((Int) -> Unit)? = null, timeoutMillis: Long? = null) : NCommonTask(timeoutMillis) {

    /**
     * Ids confirmed by replies, gathered across messages.
     */
    private val resultIds = mutableListOf<String>()
    /**
     * Stays null until run has fetched it from the subclass.
     */
    private var deviceIds: List<String>? = null


    override fun run() {
        this.deviceIds = getDeviceIds()
        val executionListBean = getExecutionListBean()
        val executionListBeanList = getExecutionListBeanList()
        // Ends immediately with Error and sends nothing.
        if (executionListBean == null && executionListBeanList.isEmpty()) {
            onComplete(FinishStates.Error)
            return
        }
        val input = InputBean().apply {
            requestId = this@CommonControlTask.requestId
            routingKey = IotHelper.pubAppSelfRoutingKey()
            inputs = listOf(InputListBean("EXECUTE").apply {
                payload = PayloadBean().apply {
                    commands = listOf(CommandListBean().apply {
                        this.devices = this@CommonControlTask.deviceIds?.map { DeviceListBean(it) }
                        // When a single execution is given, it takes the place of the list.
                        this.execution = if (executionListBean != null) listOf(executionListBean) else executionListBeanList
                    })
                }
            })
        }
        manager?.send(this.routingKey, Gson().toJson(input), false)
    }

    override fun onMessage(bean: OutputBean) {
        if (bean.payload?.commands!![0].status == "SUCCESS") {
            bean.payload?.commands!![0].ids?.run {
                // Once the target is reached, later replies add nothing more, so they cannot push
                // the count past it.
                if (resultIds.size == deviceIds?.size) return
                resultIds.addAll(this)
                if (resultIds.size == deviceIds?.size) {
                    onComplete(FinishStates.Finish)
                }
            }
            bean.payload?.run {
                commands?.forEach { commandBean ->
                    commandBean.devices
                }
            }
        }
    }

    override fun onComplete(obj: Any?) {
        // Any confirmed ids are reported as Finish. Otherwise the given state is passed on, and
        // any value that is not a FinishStates becomes Timeout.
        if (!finished) {
            if (resultIds.isNotEmpty()) {
                onResult?.invoke(resultIds.toList())
                onFinish?.invoke(FinishStates.Finish.state)
            } else {
                onFinish?.invoke((obj as? FinishStates ?: FinishStates.Timeout).state)
            }
        }
        // Cleared so a later onComplete cannot call it again. It was given a copy of resultIds,
        // which is emptied next.
        onResult = null
        resultIds.clear()
        super.onComplete(obj)
    }

    /**
     * The devices to address, read once at the start of run.
     */
    abstract fun getDeviceIds(): List<String>
    /**
     * If this returns non-null, it is used on its own. If it returns null, the list below must be
     * non-empty, or run fails.
     */
    abstract fun getExecutionListBean(): ExecutionListBean?
    abstract fun getExecutionListBeanList(): List<ExecutionListBean>

}
