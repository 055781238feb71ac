/*
 * Forwards caller-supplied bytes unchanged to one device under opcode 0xF5; a response opcode of
 * -1 means no reply is awaited, and immediate is passed straight to the base task.
 */
package com.telbevan.iot.ext.mesh.task

class McuTransparentControlTask(
        private val deviceIdInt: Int,
        private val transparentData: ByteArray,
        onResult: ((Int) -> Unit)? = null,
        onFinish: ((Int) -> Unit)? = null,
        immediate: Boolean = true,
        timeoutMillis: Long? = null,
) : CommonControlTask(onResult, onFinish, immediate, timeoutMillis) {
    override fun getOps(): Int = 0xF5
    override fun getData(): ByteArray = transparentData
    override fun getRespOps(): Int = -1
    override fun getDeviceId(): Int = deviceIdInt
}
