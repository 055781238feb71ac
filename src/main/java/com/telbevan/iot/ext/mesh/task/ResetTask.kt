package com.telbevan.iot.ext.mesh.task

class ResetTask(
    val deviceIdInt: Int,
    onResult: ((Int) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeout: Long? = null
) : CommonControlTask(onResult, onFinish, true, timeout) {

    override val ops: Int get() = 0xE3

    override val deviceId: Int get() = deviceIdInt

    /**
     * The whole payload is the single byte 0x01, sent under ops 0xE3.
     */
    override val data: ByteArray get() = byteArrayOf(0x01)

    override val respOps: Int get() = -1

}
