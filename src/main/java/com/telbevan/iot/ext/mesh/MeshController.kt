/*
 * Turns the public control calls (on/off, brightness, color, color temperature, alarms, battery,
 * MCU transparent data, music mode) into task objects, binds each task to this controller with
 * withMeshController and hands it to runTask. Before a task is built, preCheck confirms the
 * manager is connected and resolves the device entry from manager.deviceList. withMeshManager must
 * run first, because manager is lateinit and every path reads it. buildCommand and parseCommand
 * work without sending anything: the first builds a hex command from an action map, and the second
 * decodes a 20-byte hex frame into device states. Incoming commands with opcode 0xf5 are fanned
 * out to the transparent data listeners, and the music mode calls adjust manager.commandPeriod.
 */
package com.telbevan.iot.ext.mesh

import android.support.v4.graphics.ColorUtils
import com.telbevan.iot.api.AlarmGetCallback
import com.telbevan.iot.api.AlarmGetParam
import com.telbevan.iot.api.AlarmOpCallback
import com.telbevan.iot.api.AlarmOpParam
import com.telbevan.iot.api.ColorMode
import com.telbevan.iot.api.ColorParam
import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.McuTransparentController
import com.telbevan.iot.api.MusicModeController
import com.telbevan.iot.api.OnOffParam
import com.telbevan.iot.api.TransparentHandler
import com.telbevan.iot.api.bean.BatteryData
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.ext.mesh.task.AlarmGetTask
import com.telbevan.iot.ext.mesh.task.AlarmTask
import com.telbevan.iot.ext.mesh.task.CommonControlTask
import com.telbevan.iot.ext.mesh.task.EnterMusicModeTask
import com.telbevan.iot.ext.mesh.task.ExitMusicModeTask
import com.telbevan.iot.ext.mesh.task.McuTransparentControlTask
import com.telbevan.iot.ext.mesh.task.QuerySensorBatteryDataTask
import com.telbevan.iot.ext.mesh.task.ResetTask
import com.telbevan.iot.ext.mesh.task.SendBeatDataTask
import com.telbevan.iot.ext.mesh.task.SetBrightnessTask
import com.telbevan.iot.ext.mesh.task.SetCTAndBrightnessTask
import com.telbevan.iot.ext.mesh.task.SetColorAndBrightnessTask
import com.telbevan.iot.ext.mesh.task.SetColorTask
import com.telbevan.iot.ext.mesh.task.SetColorTemperatureTask
import com.telbevan.iot.ext.mesh.task.SetOnOffTask
import com.telbevan.iot.library.log.logd

/**
 * Every public setter delegates to a private overload with an extra immediate flag. The public
 * setters always pass false, and only multiElementControl passes true.
 */
class MeshController: Controller, TransparentHandler, McuTransparentController, MusicModeController {

    private val TAG = "MeshController"

    /**
     * These periods go to manager.commandPeriod. The minimum is used around music mode and beat
     * data, and the normal value restores the default.
     */
    private val normalCommandPeriod = 320
    /**
     * enterMusicMode sets the minimum only on its success callback, and sendBeatData sets it
     * before each send. sendBeatData restores the normal value in either callback, and
     * exitMusicMode restores it unconditionally.
     */
    private val minCommandPeriod = 200

    /**
     * Set by withMeshManager, and reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var manager: MeshManager
    internal var alarmParser = DefaultAlarmParser()

    /**
     * Listeners are called in insertion order. Removal matches by equality, so the same lambda
     * instance that was added must be passed back.
     */
    private val transparentDataListenerList = mutableListOf<((String, ByteArray, Map<String, Any>?)->Unit)>()

    /**
     * Calling this again registers another listener on the new manager without removing the first.
     * Each 0xf5 frame would then reach the listeners once per call.
     */
    internal fun withMeshManager(manager: MeshManager) {
        this.manager = manager
        manager.addCommandListener {
            // Maps lacking either key are dropped silently.
            it.takeIf {
                it.containsKey("data") && it.containsKey("opcode")
            }?.let {
                var data: IntArray? = null
                var opcode: Int? = null
                // A failed cast is caught and leaves the failing variable null. Because data is
                // assigned before opcode, a map with a valid IntArray but a non-Int opcode still
                // ends with nothing delivered.
                try {
                    data = it["data"] as IntArray
                    opcode = it["opcode"] as Int
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // opcode 0xf5 carries MCU transparent data
                if (data != null && opcode != null && opcode == 0xf5) {
                    // Each Int is cut to its low byte, so 0x1ff becomes (byte)0xff, which is -1.
                    // Listeners get an empty string as the id and a null map.
                    transparentDataListenerList.forEach { block ->
                        block("", data.map { it.toByte() }.toByteArray(), null)
                    }
                }
            }
        }
    }

    internal val baseInfo: Map<String, Any>?
        get() = manager.baseInfo

    /**
     * A logging pass-through to the manager. immediate is forwarded as given.
     */
    internal fun sendData(ops: Int, devAddress: Int, data: ByteArray, immediate: Boolean = false) {
        logd(TAG, "sendData: ops:${ops} devAddress:${devAddress} data:${data.contentToString()} immediate:${immediate}")
        manager.sendData(ops, devAddress, data, immediate = immediate)
    }

    /**
     * encrypt defaults to false, and buildCommand below relies on that default.
     */
    internal fun doBuildCommand(ops: Int, devAddress: Int, data: ByteArray, encrypt: Boolean? = false): ByteArray {
        logd(TAG, "buildCommand ops:${ops} devAddress:${devAddress} data:${data.contentToString()} encrypt:${encrypt}")
        return manager.buildCommand(ops, devAddress, data, encrypt = encrypt)
    }

    /**
     * A bean whose idInt is null throws NullPointerException here instead of reporting through
     * onFinish.
     */
    private fun setBrightness(deviceId: String, brightness: Int, param: CommonParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?, immediate: Boolean = false) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt!!
            // The task's own callback argument is ignored, and the caller always receives the
            // string deviceId.
            val task = SetBrightnessTask(deviceIdInt, brightness, param, {
                onResult?.invoke(deviceId)
            }, onFinish, immediate)
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun setBrightness(deviceId: String, brightness: Int, param: CommonParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        setBrightness(deviceId, brightness, param, onResult, onFinish, immediate = false)
    }

    private fun setOnOff(deviceId: String, on: Boolean, param: OnOffParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?, immediate: Boolean = false) {
        logd(TAG, "setOnOff deviceId:${deviceId} on:${on}")
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt!!
            val task = SetOnOffTask(deviceIdInt, on, param, {
                onResult?.invoke(deviceId)
            }, onFinish, immediate)
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun setOnOff(deviceId: String, on: Boolean, param: OnOffParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        setOnOff(deviceId, on, param, onResult, onFinish, immediate = false)
    }

    /**
     * An RGB request needs a color. Any other mode needs param with autoTransformEnable left true
     * and is converted from HSL. Every rejected combination finishes with NotSupported before a
     * task is created.
     */
    private fun setColor(deviceId: String, color: Int?, param: ColorParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?, immediate: Boolean = false) {
        logd(TAG, "setColor deviceId:${deviceId} color:${color} param:${param}")
        preCheck(deviceId, onFinish)?.let {
            // This check runs only after preCheck passed, so a disconnected controller reports
            // Disconnected first.
            if (color == null && param == null) {
                onFinish?.invoke(FinishStates.NotSupported.state)
                return
            }
            // With param null, auto transform counts as enabled and the mode is RGB, so a non-null
            // color is required.
            val autoTransformEnable = param?.autoTransformEnable ?: true
            val mode = param?.mode ?: ColorMode.RGB
            val colorValue = if (mode == ColorMode.RGB) {
                // The return inside run leaves setColor itself, because let is inline, and no task
                // is built.
                color ?: run { onFinish?.invoke(FinishStates.NotSupported.state); return }
            } else {
                if (!autoTransformEnable) { onFinish?.invoke(FinishStates.NotSupported.state); return }
                param ?: run { onFinish?.invoke(FinishStates.NotSupported.state); return }
                // hue, saturation and lightness are given in percent
                val hsl = floatArrayOf((param.hue.toFloat()/100)*360, (param.saturation.toFloat()/100)*1f, (param.lightness.toFloat()/100)*1f)
                // Example: hue 50, saturation 100, lightness 50 gives [180f, 1f, 0.5f], which
                // HSLToColor turns into opaque cyan 0xFF00FFFF.
                ColorUtils.HSLToColor(hsl)
            }
            val deviceIdInt = it.idInt!!
            // A null param is replaced by an RGB ColorParam, so the task always receives a
            // non-null param.
            val task = SetColorTask(deviceIdInt, colorValue, param ?: ColorParam(ColorMode.RGB), {
                onResult?.invoke(deviceId)
            }, onFinish, immediate)
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun setColor(deviceId: String, color: Int?, param: ColorParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        setColor(deviceId, color, param, onResult, onFinish, immediate = false)
    }

    private fun setColorTemperature(deviceId: String, colorTemperature: Int, param: CommonParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?, immediate: Boolean = false) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt!!
            val task = SetColorTemperatureTask(deviceIdInt, colorTemperature, param, {
                onResult?.invoke(deviceId)
            }, onFinish, immediate)
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun setColorTemperature(deviceId: String, colorTemperature: Int, param: CommonParam?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        setColorTemperature(deviceId, colorTemperature, param, onResult, onFinish, immediate = false)
    }

    /**
     * Only entries whose type equals LIGHT are accepted. The all-device entry, rebuilt by preCheck
     * with type ALL_DEVICE, is rejected with NotSupported. A missing idInt reports Error instead
     * of throwing.
     */
    override fun alarmOperate(deviceId: String, param: AlarmOpParam, onResult: ((AlarmOpCallback) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        preCheck(deviceId, onFinish)?.let {
            if (it.type != DeviceType.LIGHT.name) {
                onFinish?.invoke(FinishStates.NotSupported.state)
                return
            }
            val deviceIdInt = it.idInt ?: run { onFinish?.invoke(FinishStates.Error.state); return }
            val task = AlarmTask(deviceIdInt, param, onResult, onFinish)
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun alarmGet(deviceId: String, param: AlarmGetParam, onResult: ((AlarmGetCallback) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        preCheck(deviceId, onFinish)?.let {
            if (it.type != DeviceType.LIGHT.name) {
                onFinish?.invoke(FinishStates.NotSupported.state)
                return
            }
            val deviceIdInt = it.idInt ?: run { onFinish?.invoke(FinishStates.Error.state); return }
            val task = AlarmGetTask(deviceIdInt, param, onResult, onFinish)
            task.withMeshController(this)
            runTask(task)
        }
    }

    /**
     * No device type check is made, and a null idInt throws as in the setters.
     */
    override fun queryBatteryData(deviceId: String, extraParam: Map<String, Any?>, onResult: ((List<BatteryData>)->Unit)?, onFinish: ((Int)->Unit)?) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt!!
            val task = QuerySensorBatteryDataTask(deviceIdInt, extraParam, {
                onResult?.invoke(it)
            }, onFinish)
            task.withMeshController(this)
            runTask(task)
        }
    }

    private fun setColorAndBrightness(deviceId: String, color: Int, brightness: Int, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?, immediate: Boolean = false) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt!!
            val task = SetColorAndBrightnessTask(deviceIdInt, color, brightness, {
                onResult?.invoke(deviceId)
            }, onFinish, immediate)
            task.withMeshController(this)
            runTask(task)
        }
    }

    private fun setCTAndBrightness(deviceId: String, colorTemperature: Int, brightness: Int, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?, immediate: Boolean = false) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt!!
            val task = SetCTAndBrightnessTask(deviceIdInt, colorTemperature, brightness, {
                onResult?.invoke(deviceId)
            }, onFinish, immediate)
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun multiElementControl(deviceId: String, extraParam: Map<String, Any?>, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        val immediate = true
        // Same priority as in buildCommand: color with brightness, then color temperature with
        // brightness, then brightness, color, color temperature, on. Every branch sends with
        // immediate set, unlike the public setters. A value that is not an Int ends as Error.
        if (extraParam.containsKey("color") && extraParam.containsKey("brightness")) {
            // A value that is not an Int, or is missing as null, throws inside the try and is
            // reported as Error. An exception raised inside the setter, such as a null idInt, is
            // caught here too. Example: {"color": 0xff0000, "brightness": "50"} ends as Error, and
            // later branches are not tried.
            try {
                val color = extraParam["color"] as Int
                setColorAndBrightness(deviceId, color, extraParam["brightness"] as Int, onResult, onFinish, immediate = immediate)
            } catch (e: Exception) {
                e.printStackTrace()
                onFinish?.invoke(FinishStates.Error.state)
            }
        } else if (extraParam.containsKey("colorTemperature") && extraParam.containsKey("brightness")) {
            try {
                val colorTemperature = extraParam["colorTemperature"] as Int
                setCTAndBrightness(deviceId, colorTemperature, extraParam["brightness"] as Int, onResult, onFinish, immediate = immediate)
            } catch (e: Exception) {
                e.printStackTrace()
                onFinish?.invoke(FinishStates.Error.state)
            }
        } else if (extraParam.containsKey("brightness")) {
            try {
                val brightness = extraParam["brightness"] as Int
                setBrightness(deviceId, brightness, null, onResult, onFinish, immediate = immediate)
            } catch (e: Exception) {
                e.printStackTrace()
                onFinish?.invoke(FinishStates.Error.state)
            }
        } else if (extraParam.containsKey("color")) {
            try {
                val color = extraParam["color"] as Int
                setColor(deviceId, color, null, onResult, onFinish, immediate = immediate)
            } catch (e: Exception) {
                e.printStackTrace()
                onFinish?.invoke(FinishStates.Error.state)
            }
        } else if (extraParam.containsKey("colorTemperature")) {
            try {
                val colorTemperature = extraParam["colorTemperature"] as Int
                setColorTemperature(deviceId, colorTemperature, null, onResult, onFinish, immediate = immediate)
            } catch (e: Exception) {
                e.printStackTrace()
                onFinish?.invoke(FinishStates.Error.state)
            }
        } else if (extraParam.containsKey("on") && extraParam["on"] is Boolean) {
            val on = extraParam["on"] as Boolean
            setOnOff(deviceId, on, null, onResult, onFinish, immediate = immediate)
        } else {
            onFinish?.invoke(FinishStates.NotSupported.state)
        }
    }

    /**
     * The checks run in order: connection first (Disconnected), then lookup by deviceId
     * (DeviceNotFound), then the all-device substitution. On failure onFinish is called exactly
     * once and null is returned, so callers just skip the task.
     */
    private fun preCheck(deviceId: String? = null, onFinish: ((Int)->Unit)? = null): DeviceListBean? {
        if (!manager.connected) {
            onFinish?.invoke(FinishStates.Disconnected.state)
            return null
        }
        val bean = manager.deviceList.find { deviceId == it.deviceId } ?: kotlin.run {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return null
        }
        // the all-device entry is addressed as 0xffff
        if (bean.type == DeviceType.ALL_DEVICE.name) {
            // A fresh bean is built with only these three fields, so the stored idInt of the
            // all-device entry is never used.
            return DeviceListBean(
                deviceId = bean.deviceId,
                type = DeviceType.ALL_DEVICE.name,
                idInt = 0xffff
            )
        }
        return bean
    }

    /**
     * Returns null when action or deviceId is missing, the device is unknown, a non-all-device
     * entry has no idInt, or the action is unrecognised. Connection state is not checked, and the
     * tasks are built without withMeshController.
     */
    override fun buildCommand(data: Map<String, Any>): String? {
        logd(TAG, "buildCommand data:${data}")
        if (!data.containsKey("action")) return null
        if (!data.containsKey("deviceId")) return null
        val extraParamMap = if (data.containsKey("extraParam") && data["extraParam"] is Map<*, *>) {
            // The cast is unchecked, and the keys are assumed to be strings.
            data["extraParam"] as Map<String, Any?>
        } else {
            null
        }
        val deviceId = data["deviceId"] as String
        // The return inside let exits buildCommand with null when idInt is missing. The all-device
        // entry always maps to 0xffff.
        val deviceIdInt = manager.deviceList.find { deviceId == it.deviceId }?.let {
            if (it.type != DeviceType.ALL_DEVICE.name) {
                it.idInt ?: return null
            } else {
                0xffff
            }
        } ?: return null
        // The single-value actions read their value from the top-level map with unchecked casts. A
        // missing or wrong-typed value throws instead of returning null.
        val task = when (data["action"] as String) {
            "SetOnOff" -> SetOnOffTask(deviceIdInt, data["on"] as Boolean)
            "SetColor" -> SetColorTask(deviceIdInt, data["color"] as Int)
            "SetColorTemperature" -> SetColorTemperatureTask(deviceIdInt, data["colorTemperature"] as Int)
            "SetBrightness" -> SetBrightnessTask(deviceIdInt, data["brightness"] as Int)
            "MultiElementControl" -> {
                // A pair branch whose values are not both Int returns null rather than falling
                // through. {"brightness": 50, "color": "red"} yields null, not a brightness-only
                // task.
                if (extraParamMap != null && extraParamMap.containsKey("brightness") && extraParamMap.containsKey("color")) {
                    if (extraParamMap["brightness"] is Int && extraParamMap["color"] is Int) {
                        SetColorAndBrightnessTask(deviceIdInt, extraParamMap["color"] as Int, extraParamMap["brightness"] as Int)
                    } else {
                        null
                    }
                } else if (extraParamMap != null && extraParamMap.containsKey("brightness") && extraParamMap.containsKey("colorTemperature")) {
                    if (extraParamMap["brightness"] is Int && extraParamMap["colorTemperature"] is Int) {
                        SetCTAndBrightnessTask(deviceIdInt, extraParamMap["colorTemperature"] as Int, extraParamMap["brightness"] as Int)
                    } else {
                        null
                    }
                } else if (extraParamMap != null && extraParamMap.containsKey("brightness") && extraParamMap["brightness"] is Int) {
                    SetBrightnessTask(deviceIdInt, extraParamMap["brightness"] as Int)
                } else if (extraParamMap != null && extraParamMap.containsKey("color") && extraParamMap["color"] is Int) {
                    SetColorTask(deviceIdInt, extraParamMap["color"] as Int)
                } else if (extraParamMap != null && extraParamMap.containsKey("colorTemperature") && extraParamMap["colorTemperature"] is Int) {
                    SetColorTemperatureTask(deviceIdInt, extraParamMap["colorTemperature"] as Int)
                } else if (extraParamMap != null && extraParamMap.containsKey("on") && extraParamMap["on"] is Boolean) {
                    SetOnOffTask(deviceIdInt, extraParamMap["on"] as Boolean)
                } else {
                    null
                }
            }
            "Reset" -> ResetTask(deviceIdInt)
            else -> null
        } ?: return null
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes
        // "ff" and 10 becomes "0a". The string is twice the byte count in length.
        return doBuildCommand(task.getOps(), task.getDeviceId(), task.getData()).map { it.toInt() and 0xff }.joinToString("") { String.format("%02x", it) }
    }

    /**
     * Returns an empty map for odd length, a length other than 20 bytes, an opcode that is not
     * handled, or an unmatched device. Characters that are not hex throw NumberFormatException,
     * which is not caught.
     */
    override fun parseCommand(cmd: String): Map<String, Any> {
        logd(TAG, "parseCommand cmd:${cmd}")
        if (cmd.length % 2 != 0) {
            return emptyMap()
        }
        // hex string to one int per byte
        val cmdArray = cmd.toCharArray().let {
            val result = mutableListOf<Int>()
            for (i in it.indices step 2) {
                // Char plus String yields the two-character pair. Example: "0a1b" gives [10, 27].
                result.add((it[i]+"${it[i+1]}").toInt(16))
            }
            result.toIntArray()
        }
        val cmdParse = cmdArray.map {
            it and 0xff
        }
        // Exactly 40 hex characters are required. The parameters start at byte 10, so
        // paramCmdParse holds 10 values with the device address first.
        if (cmdArray.size != 20) {
            return emptyMap()
        } else {
            val paramCmdParse = cmdArray.copyOfRange(10, cmdArray.size).map {
                it and 0xff
            }
            val sId = cmdParse[3]
            val nId = cmdParse[4]
            val opcode = cmdParse[7]
            // The opcode is byte 7. Only 220 and 235 are decoded.
            when (opcode) {
                220, 235 -> {
                    var devAddress = paramCmdParse[0]
                    // All 10 parameter values go to parseStatus, and the manager matches the
                    // result to a device by address. A match lacking states or idInt throws on the
                    // !! below.
                    val status = manager.parseStatus(paramCmdParse.toIntArray())
                    val foundDevice = manager.deviceWithStateFrom(devAddress, status)
                    if (foundDevice != null) {
                        return mapOf(
                            "states" to foundDevice.states!!, "deviceIdInt" to foundDevice.idInt!!)
                    }
                }
            }
            return emptyMap()
        }
    }

    /**
     * extParam is not passed on to the task, and a null idInt throws as in the setters.
     */
    override fun sendTransparentControlData(deviceId: String, data: ByteArray, extParam: Map<String, Any>?, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt!!
            val task = McuTransparentControlTask(deviceIdInt, data, {
                onResult?.invoke(deviceId)
            }, onFinish)
            task.withMeshController(this)
            runTask(task)
        }
    }

    /**
     * Listeners fed by withMeshManager receive an empty id and a null map.
     */
    override fun addTransparentDataListener(onReceive: (String, ByteArray, Map<String, Any>?) -> Unit) {
        transparentDataListenerList.add(onReceive)
    }

    override fun removeTransparentDataListener(onReceive: (String, ByteArray, Map<String, Any>?) -> Unit) {
        transparentDataListenerList.remove(onReceive)
    }

    /**
     * The period drops to the minimum only when the task reports success. A failure through
     * onFinish leaves it unchanged.
     */
    override fun enterMusicMode(deviceId: String, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt ?: run { onFinish?.invoke(FinishStates.Error.state); return }
            val task = EnterMusicModeTask(deviceIdInt, {
                updateCommandPeriod(minCommandPeriod)
                onResult?.invoke(deviceId)
            }, {
                onFinish?.invoke(it)
            })
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun exitMusicMode(deviceId: String, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        // Runs before preCheck, so the normal period is restored even when the controller is
        // disconnected or the device is unknown.
        updateCommandPeriod(normalCommandPeriod)
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt ?: run { onFinish?.invoke(FinishStates.Error.state); return }
            val task = ExitMusicModeTask(deviceIdInt, {
                onResult?.invoke(deviceId)
            }, {
                onFinish?.invoke(it)
            })
            task.withMeshController(this)
            runTask(task)
        }
    }

    override fun sendBeatData(deviceId: String, extParam: Map<String, Any>, onResult: ((String)->Unit)?, onFinish: ((Int)->Unit)?) {
        preCheck(deviceId, onFinish)?.let {
            val deviceIdInt = it.idInt ?: run { onFinish?.invoke(FinishStates.Error.state); return }
            // Set before the task runs, and restored by whichever callback fires. A task that
            // fires both callbacks just writes the normal value twice.
            updateCommandPeriod(minCommandPeriod)
            val task = SendBeatDataTask(deviceIdInt, extParam, {
                updateCommandPeriod(normalCommandPeriod)
                onResult?.invoke(deviceId)
            }, {
                updateCommandPeriod(normalCommandPeriod)
                onFinish?.invoke(it)
            })
            task.withMeshController(this)
            runTask(task)
        }
    }

    private fun updateCommandPeriod(commandPeriod: Int) {
        manager.commandPeriod = commandPeriod
    }
}
