/*
 * Builds a brightness control task for one device, handing its callbacks, immediate flag and
 * timeout to CommonControlTask.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.ext.mesh.AddOns

/**
 * Function: 亮度设置任务
 */
class SetBrightnessTask(
    val deviceIdInt: Int,
    val brightness: Int,
    val param: CommonParam? = null,
    onResult: ((deviceId: Int) -> Unit)? = null,
    onFinish: ((state: Int) -> Unit)? = null,
    immediate: Boolean = false,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, immediate, timeoutMillis) {

    override fun getOps() = 0xE2

    override fun getRespOps() = 0xDC

    override fun getDeviceId() = deviceIdInt

    /**
     * Payload is the BRIGHTNESS selector and then the brightness; toByte keeps only the low 8
     * bits, so 255 goes out as 0xFF and 256 as 0.
     */
    override fun getData() = byteArrayOf(
        AddOns.LightAdjust.BRIGHTNESS.toByte(),
        brightness.toByte()
    )

}
