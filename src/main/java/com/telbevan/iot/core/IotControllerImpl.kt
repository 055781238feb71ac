/*
 * Routes light, alarm, music-mode and transparent-data commands for one device id to the
 * per-network controllers held by an IotManagerImpl. Each control call asks the manager for a
 * compat map that groups the resolved devices by network pairing. Entries without compat are
 * forwarded to the origin network's controller with the first device only. For compat entries,
 * brightness, colour, colour-temperature and on/off commands are built by the origin controller
 * and sent as one batch through the compat controller, addressed to a stored group id or to the
 * online mesh gateway. iotManager() must be called first, since it sets the lateinit manager and
 * wires the transparent-data fan-out.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.AlarmGetCallback
import com.telbevan.iot.api.AlarmGetParam
import com.telbevan.iot.api.AlarmOpCallback
import com.telbevan.iot.api.AlarmOpParam
import com.telbevan.iot.api.ColorParam
import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.api.CompatController
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.IotController
import com.telbevan.iot.api.McuTransparentController
import com.telbevan.iot.api.MusicModeController
import com.telbevan.iot.api.OnOffParam
import com.telbevan.iot.api.TransparentHandler
import com.telbevan.iot.https.module.BaseModule
import com.telbevan.iot.library.log.logd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers

/**
 * Implements IotController by dispatching; it keeps no device state beyond the listener list and
 * the two injected collaborators.
 */
internal class IotControllerImpl : IotController {

    internal val TAG = "IotControllerImpl"
    /**
     * Any control call made before iotManager() has assigned this throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var iotManager: IotManagerImpl

    /**
     * Application listeners for incoming transparent data; every relay installed by iotManager()
     * loops over this one list, so listeners added later are still reached.
     */
    private val transparentDataListeners = ArrayList<(String, ByteArray, Map<String, Any>?) -> Unit>()

    /**
     * Only read when a compat batch targets a device of type ALL_DEVICE; if it is unset there, or
     * the stored group id is null, the !! throws.
     */
    private var baseModule: BaseModule? = null

    fun baseModule(baseModule: BaseModule) {
        this@IotControllerImpl.baseModule = baseModule
    }

    /**
     * Stores the manager and installs one relay on each per-network controller that implements
     * McuTransparentController.
     */
    fun iotManager(iotManager: IotManagerImpl) {
        this@IotControllerImpl.iotManager = iotManager
        // Clearing here drops any listener added through addTransparentDataListener before this
        // call, so listeners should be registered afterwards.
        transparentDataListeners.clear()
        iotManager.managerMapList.forEach { (netFlag, manager) ->
            val controller = manager.controller as? McuTransparentController
            // Each relay passes deviceId, data and extra unchanged to every current listener, in
            // the order they were added.
            controller?.addTransparentDataListener { deviceId, data, extra ->
                transparentDataListeners.forEach {
                    it(deviceId, data, extra)
                }
            }
        }
    }

    /**
     * The compat branch sends a single batched command and then returns from the whole method, so
     * at most one compat entry is handled; non-compat entries before it are each forwarded.
     */
    override fun setBrightness(deviceId: String, brightness: Int, param: CommonParam?, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "setBrightness deviceId:$deviceId brightness:$brightness")
        // The empty case below reports NotSupported; a non-empty map is walked entry by entry.
        val compatMap = iotManager.getCompatMap(listOf(deviceId))
        if (compatMap.isNotEmpty()) {
            compatMap.forEach { (netCompat, devices) ->
                if (netCompat.useCompat) {
                    val originCtrl = iotManager.getController(netCompat.originNet)
                    val compatCtrl = iotManager.getController(netCompat.compatNet!!)
                    // A compat entry needs an origin controller that can build commands and a
                    // target controller that can send them; otherwise NotSupported is reported and
                    // the loop moves to the next entry.
                    if (originCtrl !is TransparentHandler || compatCtrl !is CompatController) {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return@forEach
                    }
                    // With no gateway online nothing is built or sent, yet the return below still
                    // ends the method.
                    val onlineMeshGateway = iotManager.getOnlineMeshGateway()
                    if (onlineMeshGateway != null) {
                        // One command per device; nulls returned by buildCommand are dropped, so
                        // the batch may be shorter than devices.
                        val batchCommand = devices.map {
                            originCtrl.buildCommand(mapOf(
                                "deviceId" to it.deviceId!!,
                                "action" to "SetBrightness",
                                "brightness" to brightness
                            ))
                        }.filterNotNull()

                        // Only the first device's type decides the address: for example, three
                        // devices whose first has type ALL_DEVICE are sent to the stored group id,
                        // otherwise to the gateway's own device id.
                        val byDeviceId = if (devices[0].type == DeviceType.ALL_DEVICE.name) {
                            baseModule?.getStoredGroupId()!!
                        } else {
                            onlineMeshGateway.deviceId!!
                        }

                        // compatControl reports a list of device ids; only its first element
                        // reaches onResult, and onFinish is handed through unchanged.
                        compatCtrl.compatControl(
                            mapOf("compactCommands" to batchCommand,
                                "byDeviceId" to byDeviceId), {deviceIdList->
                                onResult?.invoke(deviceIdList[0])

                            }, onFinish)
                    }
                    return
                } else {
                    // A missing controller for the origin network is skipped silently, with no
                    // onFinish call.
                    val controller = iotManager.getController(netCompat.originNet)
                    if (controller != null) {
                        // Only devices[0] is forwarded, so further devices in the same entry
                        // receive no command.
                        controller.setBrightness(devices[0].deviceId!!, brightness, param, onResult, onFinish)
                    }
                }
            }
        } else {
            onFinish?.invoke(FinishStates.NotSupported.state)
        }
    }

    /**
     * Same routing as setBrightness, with the SetColor action and the color value in each batched
     * command.
     */
    override fun setColor(deviceId: String, color: Int, param: ColorParam?, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "setColor deviceId:$deviceId color:$color")
        val compatMap = iotManager.getCompatMap(listOf(deviceId))
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                if (netCompat.useCompat) {
                    val originCtrl = iotManager.getController(netCompat.originNet)
                    val compatCtrl = iotManager.getController(netCompat.compatNet!!)
                    if (originCtrl !is TransparentHandler || compatCtrl !is CompatController) {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return@forEach
                    }
                    val onlineMeshGateway = iotManager.getOnlineMeshGateway()
                    if (onlineMeshGateway != null) {
                        val batchCommand = devices.map {
                            originCtrl.buildCommand(mapOf(
                                "deviceId" to it.deviceId!!,
                                "action" to "SetColor",
                                "color" to color
                            ))
                        }.filterNotNull()

                        val byDeviceId = if (devices[0].type == DeviceType.ALL_DEVICE.name) {
                            baseModule?.getStoredGroupId()!!
                        } else {
                            onlineMeshGateway.deviceId!!
                        }

                        compatCtrl.compatControl(
                            mapOf("compactCommands" to batchCommand,
                                "byDeviceId" to byDeviceId), {deviceIdList->
                                onResult?.invoke(deviceIdList[0])

                            }, onFinish)
                    }
                    return
                } else {
                    val controller = iotManager.getController(netCompat.originNet)
                    if (controller != null) {
                        controller.setColor(devices[0].deviceId!!, color, param, onResult, onFinish)
                    }
                }
            }
        }
    }

    /**
     * Same routing as setBrightness, with the SetColorTemperature action and value.
     */
    override fun setColorTemperature(deviceId: String, colorTemperature: Int, param: CommonParam?, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "setColorTemperature deviceId:$deviceId colorTemperature:$colorTemperature")
        val compatMap = iotManager.getCompatMap(listOf(deviceId))
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                if (netCompat.useCompat) {
                    val originCtrl = iotManager.getController(netCompat.originNet)
                    val compatCtrl = iotManager.getController(netCompat.compatNet!!)
                    if (originCtrl !is TransparentHandler || compatCtrl !is CompatController) {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return@forEach
                    }
                    val onlineMeshGateway = iotManager.getOnlineMeshGateway()
                    if (onlineMeshGateway != null) {
                        val batchCommand = devices.map {
                            originCtrl.buildCommand(mapOf(
                                "deviceId" to it.deviceId!!,
                                "action" to "SetColorTemperature",
                                "colorTemperature" to colorTemperature
                            ))
                        }.filterNotNull()

                        val byDeviceId = if (devices[0].type == DeviceType.ALL_DEVICE.name) {
                            baseModule?.getStoredGroupId()!!
                        } else {
                            onlineMeshGateway.deviceId!!
                        }

                        compatCtrl.compatControl(
                            mapOf("compactCommands" to batchCommand,
                                "byDeviceId" to byDeviceId), {deviceIdList->
                                onResult?.invoke(deviceIdList[0])

                            }, onFinish)

                    }
                    return
                } else {
                    val controller = iotManager.getController(netCompat.originNet)
                    if (controller != null) {
                        controller.setColorTemperature(devices[0].deviceId!!, colorTemperature, param, onResult, onFinish)
                    }
                }
            }
        }
    }

    /**
     * Returns at once; setOnOffTask runs in a GlobalScope coroutine, so its callbacks arrive after
     * this call and some of them are posted to the main thread.
     */
    override fun setOnOff(deviceId: String, on: Boolean, param: OnOffParam?, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "setOnOff deviceId:$deviceId on:$on")
        GlobalScope.launch {
            setOnOffTask(deviceId, onFinish, on, param, onResult)
        }
    }

    /**
     * Forwards to the origin controller of every entry with that entry's first device; there is no
     * compat or batched path for alarms.
     */
    override fun alarmOperate(deviceId: String, param: AlarmOpParam, onResult: ((AlarmOpCallback) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        // Unlike the light setters, the map is requested with false as second argument, and
        // useCompat is not checked afterwards.
        val compatMap = iotManager.getCompatMap(listOf(deviceId), false)
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                val controller = iotManager.getController(netCompat.originNet)
                if (controller != null) {
                    controller.alarmOperate(devices[0].deviceId!!, param, onResult, onFinish)
                }
            }
        }
    }

    /**
     * Same routing as alarmOperate, reading alarms instead of changing them.
     */
    override fun alarmGet(deviceId: String, param: AlarmGetParam, onResult: ((AlarmGetCallback) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        val compatMap = iotManager.getCompatMap(listOf(deviceId), false)
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                val controller = iotManager.getController(netCompat.originNet)
                if (controller != null) {
                    controller.alarmGet(devices[0].deviceId!!, param, onResult, onFinish)
                }
            }
        }
    }

    /**
     * Delegates to a suspend helper in a GlobalScope coroutine; onResult is not passed to it, so
     * only onFinish can report back.
     */
    override fun multiElementControl(deviceId: String, extraParam: Map<String, Any>, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        GlobalScope.launch {
            multiElementControl(this@IotControllerImpl, deviceId, extraParam, onFinish)
        }
    }

    /**
     * Only non-compat entries holding exactly one device on a controller implementing
     * McuTransparentController get the data.
     */
    override fun sendTransparentControlData(deviceId: String, data: ByteArray, extParam: Map<String, Any>?, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "sendTransparentControlData $deviceId ${data.contentToString()} $extParam")
        val compatMap = iotManager.getCompatMap(listOf(deviceId), false)
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                if (netCompat.useCompat) {
                    // Compat entries are skipped without any callback, so a map holding only
                    // compat entries ends with neither onResult nor onFinish.
                    return@forEach
                } else {
                    // Two or more devices in one entry end the whole method with NotSupported;
                    // later entries are not visited.
                    if (devices.size > 1) {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                    val controller = iotManager.getController(netCompat.originNet)
                    if (controller is McuTransparentController) {
                        controller.sendTransparentControlData(devices[0].deviceId!!, data, extParam, onResult, onFinish)
                    } else {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                }
            }
        }
    }

    /**
     * Added listeners receive data from every relay installed by iotManager().
     */
    override fun addTransparentDataListener(onReceive: (String, ByteArray, Map<String, Any>?) -> Unit) {
        transparentDataListeners.add(onReceive)
    }

    /**
     * Removal matches by equality, so the same function instance that was added must be passed.
     */
    override fun removeTransparentDataListener(onReceive: (String, ByteArray, Map<String, Any>?) -> Unit) {
        transparentDataListeners.remove(onReceive)
    }

    /**
     * Same single-device, non-compat filtering as sendTransparentControlData, but the controller
     * must implement MusicModeController.
     */
    override fun enterMusicMode(deviceId: String, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "enterMusicMode $deviceId ")
        val compatMap = iotManager.getCompatMap(listOf(deviceId), false)
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                if (netCompat.useCompat) {
                    return@forEach
                } else {
                    if (devices.size > 1) {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                    val controller = iotManager.getController(netCompat.originNet)
                    if (controller is MusicModeController) {
                        controller.enterMusicMode(devices[0].deviceId!!, onResult, onFinish)
                    } else {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                }
            }
        }

    }

    /**
     * Mirrors enterMusicMode with the same filtering and NotSupported cases.
     */
    override fun exitMusicMode(deviceId: String, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "exitMusicMode $deviceId ")
        val compatMap = iotManager.getCompatMap(listOf(deviceId), false)
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                if (netCompat.useCompat) {
                    return@forEach
                } else {
                    if (devices.size > 1) {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                    val controller = iotManager.getController(netCompat.originNet)
                    if (controller is MusicModeController) {
                        controller.exitMusicMode(devices[0].deviceId!!, onResult, onFinish)
                    } else {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                }
            }
        }
    }

    /**
     * Mirrors enterMusicMode and passes extParam to the music-mode controller for the single
     * device.
     */
    override fun sendBeatData(deviceId: String, extParam: Map<String, Any>, onResult: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "sendTransparentControlData $deviceId $extParam")
        val compatMap = iotManager.getCompatMap(listOf(deviceId), false)
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
        } else {
            compatMap.forEach { (netCompat, devices) ->
                if (netCompat.useCompat) {
                    return@forEach
                } else {
                    if (devices.size > 1) {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                    val controller = iotManager.getController(netCompat.originNet)
                    if (controller is MusicModeController) {
                        controller.sendBeatData(devices[0].deviceId!!, extParam, onResult, onFinish)
                    } else {
                        onFinish?.invoke(FinishStates.NotSupported.state)
                        return
                    }
                }
            }
        }
    }

    /**
     * Runs the given action on the UI thread.
     */
    internal fun runOnUiThread(func: () -> Unit) {
        // Posts func to the Main dispatcher and returns at once, so func runs later and never on
        // the caller's stack.
        GlobalScope.launch(Dispatchers.Main) {
            func()
        }
    }

    /**
     * Body of setOnOff, run inside a coroutine; the same compat routing as setBrightness, but with
     * posting to the main thread.
     */
    private suspend fun CoroutineScope.setOnOffTask(
            deviceId: String,
            onFinish: ((Int) -> Unit)?,
            on: Boolean,
            param: OnOffParam?,
            onResult: ((String) -> Unit)?) {
        // Awaits getCompatMap started in a new GlobalScope coroutine, so the lookup runs off the
        // caller's dispatcher while this coroutine suspends.
        val map = GlobalScope.async { iotManager.getCompatMap(listOf(deviceId)) }.await()
        logd(TAG, "setOnOff map:$map")
        if (map.isEmpty()) {
            runOnUiThread { onFinish?.invoke(FinishStates.NotSupported.state) }
            return
        }
        // Unlike setBrightness, there is no return after a compat entry, so every entry in the map
        // is processed.
        map.entries.forEach { (compatKey, devices) ->
            if (compatKey.useCompat) {
                val fromController = iotManager.getController(compatKey.originNet)
                val toController = iotManager.getController(compatKey.compatNet!!)

                if (fromController is TransparentHandler && toController is CompatController) {
                    // Without an online mesh gateway the remaining entries are skipped as well
                    val onlineMeshGateway = iotManager.getOnlineMeshGateway() ?: return

                    // Commands are built in another awaited coroutine; unlike setBrightness, this
                    // list is not passed through filterNotNull.
                    val commands = GlobalScope.async {
                        devices.map {
                            fromController.buildCommand(
                                    mapOf(
                                            "deviceId" to it.deviceId!!,
                                            "action" to "SetOnOff",
                                            "on" to on
                                    )
                            )
                        }
                    }.await()

                    // Same address rule as setBrightness: the first device's type picks the stored
                    // group id or the gateway id.
                    val byDeviceId: String = if (devices[0].type == DeviceType.ALL_DEVICE.name) {
                        baseModule?.getStoredGroupId()!!
                    } else {
                        onlineMeshGateway.deviceId!!
                    }
                    // onResult is posted to the main thread with the first reported id, while
                    // onFinish is passed as is and runs on whatever thread compatControl uses.
                    toController.compatControl(
                            mapOf(
                                    "compactCommands" to commands,
                                    "byDeviceId" to byDeviceId
                            ),
                            { deviceIdList: List<String> ->
                                runOnUiThread { onResult?.invoke(deviceIdList[0]) }
                            },
                            onFinish
                    )
                } else {
                    // NotSupported is reported for this entry only; the loop continues with the
                    // next one.
                    runOnUiThread { onFinish?.invoke(FinishStates.NotSupported.state) }
                }
            } else {
                // Non-compat on/off goes straight to the origin controller for devices[0], with
                // neither callback wrapped for the main thread.
                val fromController = iotManager.getController(compatKey.originNet)
                fromController?.setOnOff(
                        devices[0].deviceId!!,
                        on,
                        param,
                        onResult = onResult,
                        onFinish = onFinish)
            }
        }
    }
}
