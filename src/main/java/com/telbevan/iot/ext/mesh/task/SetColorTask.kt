/*
 * Builds a colour task whose payload starts with a mode byte taken from param, followed by channel
 * bytes whose number depends on that mode.
 */
package com.telbevan.iot.ext.mesh.task

import android.graphics.Color
import com.telbevan.iot.api.ColorMode
import com.telbevan.iot.api.ColorParam

/**
 * Function: 颜色设置任务
 */
class SetColorTask(
    val deviceIdInt: Int,
    val color: Int = 0,
    val param: ColorParam? = ColorParam(),
    onResult: ((deviceId: Int) -> Unit)? = null,
    onFinish: ((state: Int) -> Unit)? = null,
    immediate: Boolean = false,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, immediate, timeoutMillis) {

    override fun getOps() = 0xE2

    override fun getRespOps() = 0xDC

    override fun getDeviceId() = deviceIdInt

    override fun getData(): ByteArray {
        var colorMode = ColorMode.RGB.modeInt
        var parameters = byteArrayOf()
        // With a null param the mode stays RGB but no channel bytes are added, so the payload is
        // only the mode byte.
        param?.let {
            colorMode = it.mode.modeInt
            parameters = if (it.mode == ColorMode.RGB) {
                byteArrayOf(
                    Color.red(color).toByte(),
                    Color.green(color).toByte(),
                    Color.blue(color).toByte()
                )
            } else {
                // Non-RGB modes send just the low 8 bits of color, so 0x1FF goes out as 0xFF.
                byteArrayOf(color.toByte())
            }
        }
        return byteArrayOf(colorMode.toByte(), *parameters)
    }

}
