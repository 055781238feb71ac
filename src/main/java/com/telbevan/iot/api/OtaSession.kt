/*
 * Tracks one device's firmware update: OTA mode, network flag, OtaState, firmware source (offline
 * URL, online bundle list or BIN bytes) and the online start and finish times. The timing getters
 * read the timestamps under the instance lock, and equality uses deviceId alone.
 */
package com.telbevan.iot.api

import com.telbevan.iot.api.https.bean.UrlBundleBean

/**
 * 更新状态
 */
data class OtaSession(
    //设备ID
    val deviceId: String,
    //OTA 模式
    var mode: OtaMode,
    //网络模式
    var netFlag: NetFlag,
    //更新状态
    var state: OtaState = OtaState.NONE,
    //离线升级URL
    var url: String? = null,
    //在线升级Bundle List
    var urlBundles: List<UrlBundleBean>? = null,
    //固件BIN文件
    var otaData: ByteArray? = null,
    //固件文件名称
    var fileName: String? = null,
    //当前版本信息
    var currentVersion: String? = null,
    //新版本信息
    var newVersion: String? = null,
    //在线OTA开始时间
    var startTime: Long? = null,
    //在线OTA结束时间
    var finishTime: Long? = null
) {
    //总共用时
    @Synchronized
    fun getTotalTime(): Long {
        // Returns 0 until both timestamps are set; for example, start 1000 and finish 4000 give
        // 3000 ms.
        if (finishTime == null || startTime == null) {
            return 0
        }
        return finishTime!! - startTime!!
    }

    val finished: Boolean
        /**
         * True only in IDLE, so SUCCESS, FAIL and the other end states read as not finished.
         */
        @Synchronized get() = state == OtaState.IDLE

    //10分钟超时有效期
    val expired: Boolean
        @Synchronized get() {
            if (startTime == null) {
                return false
            }
            val now = System.currentTimeMillis()
            // With EXPIRED_TIME at 600000 ms, a session that started exactly 600000 ms ago already
            // counts as expired.
            return now - startTime!! >= EXPIRED_TIME
        }

    //仅以设备ID判断是否相同
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is OtaSession) {
            return false
        }
        return deviceId == other.deviceId
    }

    override fun hashCode(): Int {
        return deviceId.hashCode()
    }
}
