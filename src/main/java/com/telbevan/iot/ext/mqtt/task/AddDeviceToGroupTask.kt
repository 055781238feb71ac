/*
 * Asks devices to join a group and collects the ids the replies confirm. run builds a single
 * EXECUTE request that carries an AddGroup command for every device id and the target group id,
 * then sends it through manager to the task's routingKey. Replies may come in several messages.
 * Each SUCCESS reply adds its ids to resultIds, and the task completes as soon as the count of ids
 * matches the number of devices requested. onComplete turns whatever ids were collected, or the
 * completion state, into the onResult and onFinish callbacks.
 */
package com.telbevan.iot.ext.mqtt.task

import com.google.gson.Gson
import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.bean.CommandListBean
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.InputBean
import com.telbevan.iot.api.bean.InputListBean
import com.telbevan.iot.api.bean.OutputBean
import com.telbevan.iot.api.bean.ParamsBean
import com.telbevan.iot.api.bean.PayloadBean
import com.telbevan.iot.ext.mqtt.IotHelper
import com.telbevan.iot.library.log.logd

/**
 * 添加设备到指定分组
 */
internal class AddDeviceToGroupTask(
        private val routingKey: String,
        private val deviceIdList: List<String>, private val groupId: String, private val onResult: (List<String>) -> Unit,
        private val onFinish: ((Int) -> Unit)? = null,
        timeoutMillis: Long? = null) : NCommonTask(timeoutMillis) {
    private val TAG = "AddDeviceToGroupTask"
    /**
     * The number of devices in this list is the target count that onMessage compares against.
     */
    private var deviceIds: List<String> = deviceIdList
    /**
     * Collects ids across all replies until onComplete empties it.
     */
    private val resultIds = mutableListOf<String>()


    override fun run() {
        logd("task", "AddDeviceToGroupTask run ")
        val input = InputBean().apply {
            requestId = this@AddDeviceToGroupTask.requestId
            // This assigns the InputBean's own routingKey, which is the address replies should
            // come back to. The task's destination key is used at send time.
            routingKey = IotHelper.pubAppSelfRoutingKey()
            inputs = listOf(InputListBean("EXECUTE").apply {
                payload = PayloadBean().apply {
                    commands = listOf(CommandListBean().apply {
                        this.devices = deviceIds.map { DeviceListBean(it) }
                        this.execution = listOf(ExecutionListBean().apply {
                            this.command = Commands.AddGroup.name
                            this.params = ParamsBean().apply {
                                this.groupId = this@AddDeviceToGroupTask.groupId
                            }
                        })
                    })
                }
            })
        }
        // If manager is null, nothing is sent.
        manager?.send(this.routingKey, Gson().toJson(input), false)
    }

    override fun onMessage(bean: OutputBean) {
        if (finished) return
        // Only the first command's status is read. Replies without SUCCESS are ignored.
        if (bean.payload?.commands!![0].status == "SUCCESS") {
            bean.payload?.commands!![0].ids?.run {
                resultIds.addAll(this)
                // Only the counts are compared. For example, with 3 devices, a reply carrying 2
                // ids and then a reply carrying 1 id reaches 3 and completes the task.
                if (deviceIds.size == resultIds.size) {
                    logd(TAG,"SUCCESS ${resultIds.size}")
                    onComplete(FinishStates.Finish)
                }
            }
        }
    }

    override fun onComplete(obj: Any?) {
        if (!finished) {
            // A partial result still counts as success. If a timeout arrives after 2 of 3 ids,
            // onResult gets those two and onFinish gets Finish.
            if (resultIds.isNotEmpty()) {
                onResult(resultIds.toList())
                onFinish?.invoke(FinishStates.Finish.state)
            } else {
                // An argument that is not a FinishStates is reported as Timeout.
                onFinish?.invoke((obj as? FinishStates ?: FinishStates.Timeout).state)
            }
        }
        // onResult received a copy, so emptying this list leaves the one it got intact.
        resultIds.clear()
        super.onComplete(obj)
    }

}
