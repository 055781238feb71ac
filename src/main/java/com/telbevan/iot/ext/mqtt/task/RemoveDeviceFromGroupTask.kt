/*
 * Asks devices to leave a group. run sends one EXECUTE request that lists every device id, with a
 * RemoveGroup command carrying the groupId. Replies pass the parent's requestId filter into
 * onMessage, which gathers confirmed ids until their count equals the number sent. onComplete
 * reports the gathered ids or a finish state once, clears the list and lets the parent set
 * finished.
 */
package com.telbevan.iot.ext.mqtt.task

import com.google.gson.Gson
import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.FinishStates.Finish
import com.telbevan.iot.api.FinishStates.Timeout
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
 * 从组删除设备
 */
class RemoveDeviceFromGroupTask(
    private val routingKey: String,
    private val deviceIdList: List<DeviceId>,
    private val groupId: String,
    private val onResult: (ResultList)? = null,
    private val onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = null
) : NCommonTask(timeoutMillis) {
    /**
     * Fixed at construction. Its size is the number of confirmations the task waits for.
     */
    private var deviceIds: List<DeviceId> = deviceIdList


    /**
     * Holds the ids that replies confirm.
     */
    private val resultIds = mutableListOf<DeviceId>()

    override fun run() {
        logd("task","RemoveDeviceFromGroupTask run ")

        val json = InputBean().apply {
            requestId = this@RemoveDeviceFromGroupTask.requestId
            routingKey = IotHelper.pubAppSelfRoutingKey()
            inputs = listOf(
                    InputListBean("EXECUTE").apply {
                        payload = PayloadBean().apply {
                            commands = listOf(CommandListBean().also {
                                val collection = deviceIds.map { deviceId ->
                                    DeviceListBean().apply { this.deviceId = deviceId }
                                }
                                it.devices = collection
                                it.execution = listOf(ExecutionListBean().apply {
                                    command = Commands.RemoveGroup.name  //设备从组移除
                                    params = ParamsBean().apply {
                                        this.groupId = this@RemoveDeviceFromGroupTask.groupId
                                    }
                                })
                            })
                        }
                    }
            )
        }
        // Sent only if withManager has supplied a manager.
        this.manager?.send(routingKey, Gson().toJson(json), false)

    }

    override fun onComplete(result: Any?) {
        // A non-empty list counts as success even on timeout. If nothing was confirmed, the given
        // FinishStates is passed on, or Timeout for any other value.
        if (!finished) {
            if (resultIds.isNotEmpty()) {
                onResult?.invoke(resultIds.toList())
                onFinish?.invoke(Finish.state)
            } else {
                logd(TAG,"Timeout---")
                onFinish?.invoke((result as? FinishStates ?: Timeout).state)
            }
        }
        // The callback was given a copy, so a list it keeps is not emptied here.
        resultIds.clear()
        super.onComplete(result)
    }

    override fun onMessage(bean: OutputBean) {
        // Replies that arrive after completion are dropped, so they cannot refill the cleared
        // list.
        if (finished) return
        // Only the first command of the reply is read, and statuses other than SUCCESS are
        // ignored.
        val status: String? = bean.payload?.commands!![0].status
        if (status == "SUCCESS") {
            val ids = bean.payload?.commands!![0].ids;

            if (ids != null) {
                resultIds.addAll(ids);
                // Counts are compared, so duplicate ids count too. With ids a, b and c sent,
                // replies [a, b] and [c] reach 3 and finish the task. An empty device list
                // finishes on the first SUCCESS reply that carries no ids, and Finish is then
                // reported through the else branch.
                if (deviceIds.size == resultIds.size) {
                    logd(TAG,"SUCCESS ${resultIds.size}")

                    onComplete(Finish);
                }

            }

        }
    }

    private val TAG = "RemoveDeviceFromGroupTask"

}
