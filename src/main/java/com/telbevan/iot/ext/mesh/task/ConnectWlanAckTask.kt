package com.telbevan.iot.ext.mesh.task

/**
 * Sent with immediate set, and finishes right after sending because respOps is -1.
 */
internal class ConnectWlanAckTask(
    val deviceIdInt: Int,
    val retryReceive: Boolean = false,
    onResult: ((Int) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish,true,timeoutMillis) {
    override val ops: Int
        get() = 240

    /**
     * Second byte is 0 when retryReceive is set, otherwise 1.
     */
    override val data: ByteArray
        get() = byteArrayOf(0x3,if(retryReceive){0x0}else{0x1})

    override val deviceId: Int
        get() = deviceIdInt

    /**
     * 只发送不回复
     */
    override val respOps: Int
        get() = -1
}
