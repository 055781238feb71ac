/*
 * Connects MQTT OTA reports and remote OTA commands to the SDK's OtaHandler and RemoteOtaHandler
 * interfaces. At construction it takes over the manager's otaStateListener and passes each
 * device's OTA state to every registered listener as a device id, a numeric state, a progress
 * value and an info map. The local-transfer calls do nothing here: startOta and
 * requestConnectionPriority return false, and state is always IDLE. Both remote calls check that
 * the device is known and that the manager is connected. They then build a task for the device's
 * topic, attach the manager and run it.
 */
package com.telbevan.iot.ext.mqtt

import android.content.Context

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.OtaHandler
import com.telbevan.iot.api.OtaState
import com.telbevan.iot.api.RemoteOtaHandler
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.ext.mqtt.task.PushRemoteOtaInfoTask
import com.telbevan.iot.ext.mqtt.task.StartRemoteOtaTask
import com.telbevan.iot.library.log.logd
import java.util.concurrent.CopyOnWriteArrayList

/**
 * ota支持
 */
class MqttOtaHandler(private val manager: MqttManager) :
    OtaHandler, RemoteOtaHandler {
    private val TAG = "MqttOtaHandler"
    /**
     * Copy-on-write, so listeners can be added or removed while a state report is being delivered,
     * without a ConcurrentModificationException.
     */
    private val listenerList = CopyOnWriteArrayList<(deviceId: String, state: Int, progress: Int, otaInfo: Map<String, Any?>) -> Unit>()

    init {
        // This assignment replaces any listener already set on the manager. Report entries without
        // an otaState are skipped, as are entries without a deviceId or state name.
        manager.otaStateListener = {
            it.forEach {
                it.otaState?.let { state ->
                    listenerList.forEach { method ->
                        if (it.deviceId != null && state.state != null) {
                            // A new map is built for each listener and holds only the non-null
                            // fields. For example, a report with only swVersion set gives a map
                            // with just the "swVersion" key.
                            val map = hashMapOf<String, Any?>()
                            if (state.description != null) {
                                map["description"] = state.description
                            }
                            if (state.swVersion != null) {
                                map["swVersion"] = state.swVersion
                            }
                            if (state.newVersion != null) {
                                map["newVersion"] = state.newVersion
                            }
                            // The reported state name is turned into the numeric state code
                            // through OtaState.fromName.
                            method?.invoke(
                                it.deviceId!!, OtaState.fromName(state.state!!).state, state.progress,
                                map
                            )
                        }
                    }
                }
            }
        }
    }



    /**
     * A null listener is ignored. Removal needs the same lambda instance that was added.
     */
    override fun addOtaListener(onState: ((deviceId: String, state: Int, progress: Int, otaInfo: Map<String, Any?>) -> Unit)?) {
        onState?.let {
            listenerList.add(it)
        }
    }

    override fun removeOtaListener(onState: ((deviceId: String, state: Int, progress: Int, otaInfo: Map<String, Any?>) -> Unit)?) {
        onState?.let {
            listenerList.remove(it)
        }
    }

    override fun requestConnectionPriority(priority: Int): Boolean {
        return false
    }

    override fun startOta(deviceId: String, data: ByteArray): Boolean {
        return false
    }

    override fun stopOta(deviceId: String?) {

    }

    override val state: OtaState
        get() = OtaState.IDLE


    override fun startRemoteOta(
        deviceId: String,
        extParam: Map<String, Any>,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int) -> Unit)?
    ) {
        logd(TAG,"startRemoteOta ")
        // An unknown device fails with DeviceNotFound before the connection is checked.
        var device = manager.deviceList.find { it.deviceId == deviceId }
        if (device == null) {
            onFailure?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        // When disconnected, onFailure gets Disconnected and no task is created.
        if (manager.connected.not()) {
            onFailure?.invoke(FinishStates.Disconnected.state)
        }else{
            val topic = manager.getTopicAndTargets(listOf(deviceId))
            // onResult counts as success only if the returned ids include this device; otherwise
            // the result is Error. onFinish passes its own code to onFailure.
            val task = StartRemoteOtaTask(
                topic.topic,
                listOf(deviceId),
                null,
                onResult = {
                    if (it.contains(deviceId)){
                        onSuccess?.invoke()
                    }else{
                        onFailure?.invoke(FinishStates.Error.state)
                    }
                },
                onFinish = {
                    onFailure?.invoke(it)
                }
            )
            // The manager is attached before runTask so the task runs with it.
            task.withManager(manager)
            runTask(task)
        }


    }

    override fun pushRemoteOtaInfo(
        deviceId: String,
        extParam: Map<String, Any>,
        onSuccess: (() -> Unit)?,
        onFailure: ((Int) -> Unit)?) {
        logd(TAG,"pushRemoteOtaInfo deviceId:${deviceId}")
        var device = manager.deviceList.find { it.deviceId == deviceId }
        if (device == null) {
            onFailure?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        if (manager.connected.not()) {
            onFailure?.invoke(FinishStates.Disconnected.state)
        }else{
            val topic = manager.getTopicAndTargets(listOf(deviceId))
            // Unlike the start task, this one forwards extParam.
            val task = PushRemoteOtaInfoTask(
                topic.topic,
                listOf(deviceId),
                extParam,
                onResult = {
                    if (it.contains(deviceId)){
                        onSuccess?.invoke()
                    }else{
                        onFailure?.invoke(FinishStates.Error.state)
                    }
                },
                onFinish = {
                    onFailure?.invoke(it)
                }
            )
            task.withManager(manager)
            runTask(task)
        }
    }
}
