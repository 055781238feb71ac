/*
 * Sends a one-byte enter-music-mode payload with op 210 to one device through CommonControlTask,
 * passing its callbacks along and reporting -1 as its response op.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.ext.mesh.AddOns

class EnterMusicModeTask(
    val deviceIdInt: Int,
    onResult: ((Int) -> Unit)? = {},
    onFinish: ((Int) -> Unit)? = {},
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, true, timeoutMillis) {
    override fun getDeviceId(): Int = deviceIdInt
    override fun getOps(): Int = 210
    override fun getRespOps(): Int = -1

    override fun getData(): ByteArray {
        return byteArrayOf(AddOns.LightAdjustMusicMode.ENTER.toByte())
    }
}
