/*
 * Sends a single RESET byte under opcode 0xE3 to one device through CommonControlTask, returning
 * -1 where other tasks give a response opcode.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.ext.mesh.AddOns

class ResetTask(
    val deviceIdInt: Int,
    onResult: ((Int) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeout: Long? = null
) : CommonControlTask(onResult, onFinish, true, timeout) {

    override fun getOps(): Int = 0xE3

    override fun getDeviceId(): Int = deviceIdInt

    override fun getData(): ByteArray = byteArrayOf(AddOns.ResetDevice.RESET.toByte())

    override fun getRespOps(): Int = -1

}
