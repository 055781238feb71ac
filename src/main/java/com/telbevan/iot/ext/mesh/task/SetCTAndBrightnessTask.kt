/*
 * Builds a task that sets colour temperature and brightness together for one device in a five-byte
 * payload; unlike the single-value tasks it defaults immediate to true.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.ext.mesh.AddOns

/**
 * Function: 色温和亮度设置任务
 */
class SetCTAndBrightnessTask(
    val deviceIdInt: Int,
    val colorTemperature: Int,
    val brightness: Int,
    onResult: ((deviceId: Int) -> Unit)? = null,
    onFinish: ((state: Int) -> Unit)? = null,
    immediate: Boolean = true,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, immediate, timeoutMillis) {

    override fun getOps() = 0xE2

    override fun getRespOps() = 0xDC

    override fun getDeviceId() = deviceIdInt

    override fun getData(): ByteArray {
        // Maps colorTemperature/100 onto 0..255 and truncates: 50 gives 127.5, so 127, and the
        // following byte is 255 − 127 = 128.
        val colorValue = (colorTemperature / 100f * 0xFF).toInt()
        return byteArrayOf(
            AddOns.LightAdjust.COLOR_TEMP_AND_BRIGHTNESS.toByte(),
            colorValue.toByte(),
            (0xFF - colorValue).toByte(),
            0,
            brightness.toByte()
        )
    }

}
