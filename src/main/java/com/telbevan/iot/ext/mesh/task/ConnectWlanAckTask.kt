/*
 * Sends the gateway CONNECT_WLAN command as opcode 240 with immediate set. The second byte is 0
 * when retryReceive is true and 1 otherwise. The task finishes right after sending.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.ext.mesh.AddOns

internal class ConnectWlanAckTask(
    val deviceIdInt: Int,
    val retryReceive: Boolean = false,
    onResult: ((Int) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish,true,timeoutMillis) {
    override fun getOps(): Int = 240

    override fun getData(): ByteArray = byteArrayOf(AddOns.GatewayCfg.CONNECT_WLAN.toByte(),if(retryReceive){0x0}else{0x1})

    override fun getDeviceId(): Int = deviceIdInt

    /**
     * 只发送不回复
     */
    override fun getRespOps(): Int = -1
}
