/*
 * Turns device-control calls into MQTT tasks, each built for one device id. Each public control
 * method gets the topic and target list for that device from the shared MqttManager. It then
 * builds the matching task, gives the task the same manager and passes it to runTask. The result
 * callback is wrapped so that onResult fires only when the list the task reports contains the
 * requested id. multiElementControl chooses one of these paths from the keys of a map, while
 * compatControl forwards a raw map, and withManager must run before any of them because the
 * manager is lateinit.
 */
package com.telbevan.iot.ext.mqtt

import com.telbevan.iot.api.ColorParam
import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.api.CompatController
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.OnOffParam
import com.telbevan.iot.ext.mqtt.task.CompatCtrlTask
import com.telbevan.iot.ext.mqtt.task.SetBrightnessTask
import com.telbevan.iot.ext.mqtt.task.SetCTAndBrightnessTask
import com.telbevan.iot.ext.mqtt.task.SetColorAndBrightnessTask
import com.telbevan.iot.ext.mqtt.task.SetColorTask
import com.telbevan.iot.ext.mqtt.task.SetColorTemperatureTask
import com.telbevan.iot.ext.mqtt.task.SetOnOffTask
import com.telbevan.iot.library.log.logd

class MqttController : Controller, CompatController {
    private val TAG = "MqttController"
    /**
     * Set only by withManager. Any control method called before then throws
     * UninitializedPropertyAccessException when it reads this.
     */
    private lateinit var manager: MqttManager

    override fun setOnOff(
        deviceId: String,
        on: Boolean,
        param: OnOffParam?,
        onResult: ((deviceId: String) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        logd(TAG, "setOnOff deviceId:$deviceId on:$on param:$param")
        val topicAndTargets = manager.getTopicAndTargets(listOf(deviceId), true)
        runTask(
            SetOnOffTask(
                topicAndTargets.topic,
                topicAndTargets.targetList,
                on, param, {
                    // The task passes back a list of ids, and onResult runs only if this device is
                    // in it. A list naming only other targets under the same topic produces no
                    // onResult call, while onFinish is passed through unchanged.
                    if (it.contains(deviceId)) {
                        onResult?.invoke(deviceId)
                    }
                }, onFinish
            ).apply { withManager(manager) }
        )
    }

    override fun setBrightness(
        deviceId: String,
        brightness: Int,
        param: CommonParam?,
        onResult: ((deviceId: String) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        logd(TAG, "setBrightness deviceId:$deviceId brightness:$brightness param:$param")
        val topicAndTargets = manager.getTopicAndTargets(listOf(deviceId), true)
        runTask(
            SetBrightnessTask(
                topicAndTargets.topic,
                topicAndTargets.targetList,
                brightness, param, {
                    if (it.contains(deviceId)) {
                        onResult?.invoke(deviceId)
                    }
                }, onFinish
            ).apply { withManager(manager) }
        )
    }

    override fun setColor(
        deviceId: String,
        color: Int?,
        param: ColorParam?,
        onResult: ((deviceId: String) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        logd(TAG, "setColor deviceId:$deviceId color:$color param:$param")
        val topicAndTargets = manager.getTopicAndTargets(listOf(deviceId), true)
        // A null color is sent as 0 rather than rejected, so once the task runs a null color
        // cannot be told apart from an explicit 0.
        runTask(
            SetColorTask(
                topicAndTargets.topic,
                topicAndTargets.targetList,
                color ?: 0, param, {
                    if (it.contains(deviceId)) {
                        onResult?.invoke(deviceId)
                    }
                }, onFinish
            ).apply { withManager(manager) }
        )
    }

    override fun setColorTemperature(
        deviceId: String,
        colorTemperature: Int,
        param: CommonParam?,
        onResult: ((deviceId: String) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        logd(
            TAG,
            "setColorTemperature deviceId:$deviceId colorTemperature:$colorTemperature param:$param"
        )
        val topicAndTargets = manager.getTopicAndTargets(listOf(deviceId), true)
        runTask(
            SetColorTemperatureTask(
                topicAndTargets.topic,
                topicAndTargets.targetList,
                colorTemperature,
                param,
                {
                    if (it.contains(deviceId)) {
                        onResult?.invoke(deviceId)
                    }
                },
                onFinish
            ).apply { withManager(manager) }
        )
    }


    /**
     * Stores the manager used for topic lookup, which is also handed to every task built
     * afterwards. Calling this again affects only calls made after it.
     */
    fun withManager(manager: MqttManager) {
        this.manager = manager
    }

    override fun compatControl(
        data: Map<String, Any>,
        onResult: ((list: List<String>) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        logd(TAG, "compatControl data:$data")
        // A missing byDeviceId key and a null or non-String value both end with onFinish(Error)
        // and no task, and onResult is never called in either case.
        if (data.containsKey("byDeviceId")) {
            var deviceId: String? = null
            try {
                // A value that is not a String throws here, is caught, and leaves deviceId null,
                // so no task runs and onFinish gets Error.
                deviceId = data["byDeviceId"] as String?
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (deviceId != null) {
                // Unlike the per-device setters, this passes onResult straight to the task, so it
                // receives the task's whole list with no filtering by deviceId.
                val topicAndTargets = manager.getTopicAndTargets(listOf(deviceId), true)
                // One CompatCtrlTask sends the full data map to the topic, however many targets
                // the topic reaches.
                runTask(
                    CompatCtrlTask(
                        topicAndTargets.topic,
                        data, onResult, onFinish
                    ).apply { withManager(manager) }
                )
            } else {
                onFinish?.invoke(FinishStates.Error.state)
            }
        } else {
            onFinish?.invoke(FinishStates.Error.state)
        }
    }

    /**
     * Reached only from multiElementControl's first branch. It follows the same lookup-and-filter
     * pattern as the public setters, but with no log line and no param argument.
     */
    private fun setColorAndBrightness(
        deviceId: String,
        color: Int,
        brightness: Int,
        onResult: ((deviceId: String) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        val topicAndTargets = manager.getTopicAndTargets(listOf(deviceId), true)
        runTask(
            SetColorAndBrightnessTask(topicAndTargets.topic, topicAndTargets.targetList, color, brightness, {
                if (it.contains(deviceId)) {
                    onResult?.invoke(deviceId)
                }
            }, onFinish).apply { withManager(manager) }
        )
    }

    /**
     * Reached only from multiElementControl's second branch, which is taken when color plus
     * brightness was not a usable pair. It follows the same lookup-and-filter pattern.
     */
    private fun setCTAndBrightness(
        deviceId: String,
        colorTemperature:Int,
        brightness: Int,
        onResult: ((deviceId: String) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        val topicAndTargets = manager.getTopicAndTargets(listOf(deviceId), true)
        runTask(
            SetCTAndBrightnessTask(topicAndTargets.topic, topicAndTargets.targetList, colorTemperature, brightness, {
                if (it.contains(deviceId)) {
                    onResult?.invoke(deviceId)
                }
            }, onFinish).apply { withManager(manager) }
        )
    }

    override fun multiElementControl(
        deviceId: String,
        extraParam: Map<String, Any?>,
        onResult: ((deviceId: String) -> Unit)?,
        onFinish: ((finishState: Int) -> Unit)?
    ) {
        // color with brightness is checked before colorTemperature with brightness. A map holding
        // all three keys as Ints takes this branch and ignores colorTemperature.
        if (extraParam["color"] is Int && extraParam["brightness"] is Int) {
            val color = extraParam["color"]
            val brightness = extraParam["brightness"]
            // The outer test already checked that both values are Int. Repeating the check on the
            // fetched values lets the compiler smart-cast them for the call below.
            if (color is Int && brightness is Int) {
                setColorAndBrightness(deviceId, color, brightness, onResult, onFinish)
                return
            }
        } else if (extraParam["colorTemperature"] is Int && extraParam["brightness"] is Int) {
            val temp = extraParam["colorTemperature"]
            val brightness = extraParam["brightness"]
            // Same smart-cast repeat as the color branch, for colorTemperature and brightness.
            if (temp is Int && brightness is Int) {
                setCTAndBrightness(deviceId, temp, brightness, onResult, onFinish)
                return
            }
        } else {
            // Only one setter runs here. Keys are tried in the order brightness, color,
            // colorTemperature, on, and a key whose value has the wrong type is skipped. For
            // example, a map with color 255 and brightness "50" fails both combined tests. It then
            // skips brightness because that value is a String, and calls setColor with 255 and a
            // null param.
            if (extraParam.containsKey("brightness")) {
                val brightness = extraParam["brightness"]
                if (brightness is Int) {
                    // The single-value paths always pass a null param, so no extra options reach
                    // the task from this method.
                    setBrightness(deviceId, brightness, null, onResult, onFinish)
                    return
                }
            }
            if (extraParam.containsKey("color")) {
                val color = extraParam["color"]
                if (color is Int) {
                    setColor(deviceId, color, null, onResult, onFinish)
                    return
                }
            }
            if (extraParam.containsKey("colorTemperature")) {
                val temp = extraParam["colorTemperature"]
                if (temp is Int) {
                    setColorTemperature(deviceId, temp, null, onResult, onFinish)
                    return
                }
            }
            // on must be a Boolean, so a value such as the Int 1 is skipped and falls through to
            // NotSupported.
            if (extraParam.containsKey("on")) {
                val on = extraParam["on"]
                if (on is Boolean) {
                    setOnOff(deviceId, on, null, onResult, onFinish)
                    return
                }
            }
            // Reached when no key has a usable value, including for an empty map. This reports
            // NotSupported, which differs from the Error state that compatControl reports for bad
            // input.
            onFinish?.invoke(FinishStates.NotSupported.state)
        }
    }
}
