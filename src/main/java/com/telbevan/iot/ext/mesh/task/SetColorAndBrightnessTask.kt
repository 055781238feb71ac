/*
 * Builds a task that sends an RGB colour and a brightness to one device, with immediate defaulting
 * to true.
 */
package com.telbevan.iot.ext.mesh.task

import android.graphics.Color
import com.telbevan.iot.ext.mesh.AddOns

/**
 * Function: 颜色和亮度设置任务
 */
class SetColorAndBrightnessTask(
    val deviceIdInt: Int,
    val color: Int,
    val brightness: Int,
    onResult: ((deviceId: Int) -> Unit)? = null,
    onFinish: ((state: Int) -> Unit)? = null,
    immediate: Boolean = true,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, immediate, timeoutMillis) {

    override fun getOps() = 0xE2

    override fun getRespOps() = 0xDC

    override fun getDeviceId() = deviceIdInt

    /**
     * Color.red/green/blue pull each 0–255 channel out of the packed ARGB int, so 0xFF336699
     * yields 0x33, 0x66, 0x99; alpha is dropped and brightness is the fifth byte.
     */
    override fun getData() = byteArrayOf(
        AddOns.LightAdjust.RGB_AND_BRIGHTNESS.toByte(),
        Color.red(color).toByte(),
        Color.green(color).toByte(),
        Color.blue(color).toByte(),
        brightness.toByte()
    )

}
