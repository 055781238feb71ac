/*
 * Builds a power task for one device: the first payload byte picks gradual on or gradual off from
 * the on flag, and a delay from param follows as two bytes.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.OnOffParam
import com.telbevan.iot.ext.mesh.AddOns
import com.telbevan.iot.ext.mesh.high
import com.telbevan.iot.ext.mesh.low

/**
 * Function: 显开关设置任务
 */
class SetOnOffTask(
    val deviceIdInt: Int,
    val on: Boolean,
    val param: OnOffParam? = null,
    onResult: ((deviceId: Int) -> Unit)? = null,
    onFinish: ((state: Int) -> Unit)? = null,
    immediate: Boolean = false,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, immediate, timeoutMillis) {

    override fun getOps() = 0xD0

    override fun getRespOps() = 0xDC

    override fun getDeviceId() = deviceIdInt

    override fun getData(): ByteArray {
        // Without a param the delay is 0; its low() byte is sent before its high() byte.
        val delay = param?.delay ?: 0
        return byteArrayOf(
            (if (on) AddOns.Power.GRADUAL_ON else AddOns.Power.GRADUAL_OFF).toByte(),
            delay.low().toByte(), delay.high().toByte()
        )
    }

}
