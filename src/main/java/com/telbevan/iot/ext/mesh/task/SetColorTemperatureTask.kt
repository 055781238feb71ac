/*
 * Builds a colour-temperature task for one device; the param field is kept on the task but not
 * read when the payload is built.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.ext.mesh.AddOns

/**
 * Function: 色温设置任务
 */
class SetColorTemperatureTask(
    val deviceIdInt: Int,
    val colorTemperature: Int,
    val param: CommonParam? = null,
    onResult: ((deviceId: Int) -> Unit)? = null,
    onFinish: ((state: Int) -> Unit)? = null,
    immediate: Boolean = false,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, immediate, timeoutMillis) {

    override fun getOps() = 0xE2

    override fun getRespOps() = 0xDC

    override fun getDeviceId() = deviceIdInt

    override fun getData(): ByteArray {
        // Same scaling as the combined task: 80 gives 204 and the next byte 51, so for inputs
        // 0..100 the two bytes sum to 255.
        val colorValue = (colorTemperature / 100f * 0xFF).toInt()
        return byteArrayOf(
            AddOns.LightAdjust.COLOR_TEMP.toByte(),
            colorValue.toByte(),
            (0xFF - colorValue).toByte()
        )
    }

}
