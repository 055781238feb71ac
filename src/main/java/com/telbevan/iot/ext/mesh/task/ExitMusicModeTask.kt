/*
 * Tells one mesh device to leave music mode by sending a fixed opcode with the single exit byte.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.ext.mesh.AddOns

class ExitMusicModeTask(
        val deviceIdInt: Int,
        onResult: ((Int) -> Unit)? = {},
        onFinish: ((Int) -> Unit)? = {},
        timeoutMillis: Long? = null,
) : CommonControlTask(onResult, onFinish, true, timeoutMillis) {
    
    // A response opcode of -1 means the task never waits for a reply.
    override fun getRespOps(): Int {
        return -1
    }
    
    override fun getOps(): Int = 0xd2
    
    override fun getDeviceId(): Int = deviceIdInt
    
    override fun getData(): ByteArray = byteArrayOf(AddOns.LightAdjustMusicMode.EXIT.toByte())
    
    
}
