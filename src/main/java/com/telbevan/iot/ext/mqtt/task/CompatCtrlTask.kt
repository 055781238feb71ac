/*
 * Sends a batch of raw hex commands for one device over MQTT and collects the ids that replies
 * confirm. run reads the target id and the command list from the map, builds one EXECUTE request
 * tagged with this task's requestId, and records one expected id per command. onMessage is reached
 * through the parent's requestId filter and adds confirmed ids until the counts match. onComplete
 * then reports either the collected ids or a finish state, once, before the parent marks the task
 * finished.
 */
package com.telbevan.iot.ext.mqtt.task

import com.google.gson.Gson
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.FinishStates.DeviceNotFound
import com.telbevan.iot.api.FinishStates.Finish
import com.telbevan.iot.api.FinishStates.Timeout
import com.telbevan.iot.api.bean.CommandListBean
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.InputBean
import com.telbevan.iot.api.bean.InputListBean
import com.telbevan.iot.api.bean.OutputBean
import com.telbevan.iot.api.bean.PayloadBean
import com.telbevan.iot.ext.mqtt.IotHelper

class CompatCtrlTask(
        private val routingKey: String,//发送到那个路由
        private val map: Map<String, Any>,//整合命令的参数
        private val onResult: (ResultList)? = null,//成功回调
        private val onFinish: ((Int) -> Unit)? = null,//最终回调
        timeoutMillis: Long? = null
) : NCommonTask(timeoutMillis) {


    /**
     * Null until run builds the request, so onMessage cannot complete the task before run has been
     * called.
     */
    private var deviceIds: List<DeviceId>? = null

    private val resultIds = mutableListOf<DeviceId>()

    override fun run() {
        // A missing key makes the cast of null to String throw, so the lookup falls back to
        // byDeviceId. If both fail, the id stays null and every device entry gets a null id.
        val targetDeviceId = try {
            map["targetDeviceId"] as String
        } catch (e: Exception) {
            e.printStackTrace()
            try {
                map["byDeviceId"] as String

            } catch (e2: Exception) {
                e2.printStackTrace()
                null
            }
        }
        val compactCommands = try {
            // The cast does not check element types, so only a missing or non-list value ends up
            // in the catch.
            map["compactCommands"] as List<String>
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // Without commands nothing is sent, and the task completes at once with DeviceNotFound.
        compactCommands ?: return onComplete(DeviceNotFound)
        val json = InputBean().apply {
            requestId = this@CompatCtrlTask.requestId
            routingKey = IotHelper.pubAppSelfRoutingKey()
            inputs = listOf(
                    InputListBean("EXECUTE").apply {
                        payload =
                                PayloadBean().apply {
                                    commands = listOf(CommandListBean().also {
                                        val collection = compactCommands.map { command ->
                                            DeviceListBean().apply {
                                                // Colons are stripped and letters are lowercased, so
                                                // "AA:BB" is sent as "aabb". Every entry carries
                                                // this same id.
                                                deviceId = targetDeviceId?.replace(":","")?.toLowerCase()
                                                execHex = command
                                            }

                                        }
                                        it.devices = collection
                                        // A reply confirms each entry sent, so the task finishes
                                        // when as many ids have come back.
                                        this@CompatCtrlTask.deviceIds = collection.mapNotNull { d -> d.deviceId }
                                    })
                                }
                    }
            )
        }
        this.manager?.send(routingKey, Gson().toJson(json), false)
    }

    override fun onMessage(bean: OutputBean) {
        // Only the first command of the reply is read. A status other than SUCCESS is ignored, and
        // the task stays open.
        val status: String? = bean.payload?.commands!![0].status
        if (status == "SUCCESS") {
            val ids = bean.payload?.commands!![0].ids;

            if (ids != null) {
                resultIds.addAll(ids);
                // Counts are compared, not ids. With three commands, a reply carrying two ids and
                // then one carrying one id reach 3 and finish the task.
                if (deviceIds != null && deviceIds!!.size == resultIds.size) {
                    onComplete(Finish);
                }
            }
        }
    }

    override fun onComplete(result: Any?) {

        if (!finished) {
            // Any confirmed id counts as success, even when the call came from a timeout.
            // Otherwise the passed FinishStates is reported, or Timeout for any other value.
            if (resultIds.isNotEmpty()) {
                onResult?.invoke(resultIds.toList())
                onFinish?.invoke(Finish.state)
            } else {
                onFinish?.invoke((result as? FinishStates ?: Timeout).state)
            }
        }
        resultIds.clear()

        // finished is set here, after the callbacks have run, so a second call finds it set and
        // reports nothing.
        super.onComplete(result)

    }


}
