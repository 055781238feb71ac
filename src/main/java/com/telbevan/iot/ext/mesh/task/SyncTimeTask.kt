/*
 * Builds a time-sync task with a fixed opcode, device id 0xFFFF and immediate always true, whose
 * payload is the current date and time read when getData runs.
 */
package com.telbevan.iot.ext.mesh.task

import java.util.Calendar

/**
 * Function: 时间同步任务
 */
class SyncTimeTask(
    onResult: ((deviceId: Int) -> Unit)? = {},
    onFinish: ((state: Int) -> Unit)? = {},
    timeoutMillis: Long? = null
) : CommonControlTask(onResult, onFinish, true, timeoutMillis) {

    override fun getOps() = 0xE4

    override fun getRespOps(): Int = -1

    override fun getDeviceId() = 0xFFFF

    override fun getData(): ByteArray {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        // The year goes low byte first; Calendar.MONTH is zero-based, hence the +1, and
        // HOUR_OF_DAY gives 0–23 in the default time zone.
        return byteArrayOf(
            (year and 0xFF).toByte(),
            ((year and 0xFF00) shr 8).toByte(),
            (calendar.get(Calendar.MONTH) + 1).toByte(),
            calendar.get(Calendar.DATE).toByte(),
            calendar.get(Calendar.HOUR_OF_DAY).toByte(),
            calendar.get(Calendar.MINUTE).toByte(),
            calendar.get(Calendar.SECOND).toByte()
        )
    }

}
