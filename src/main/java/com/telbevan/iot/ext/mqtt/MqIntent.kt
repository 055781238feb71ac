/*
 * Holds string constants that name a task's intent: sync, query, update, delete, execute, refresh
 * or OTA upgrade.
 */
package com.telbevan.iot.ext.mqtt

/**
 * <p>Description : 任务意图</p>
 */
class MqIntent {
    companion object {
        const val SYNC = "SYNC"

        const val QUERY = "QUERY"
        const val UPDATE = "UPDATE"
        const val DELETE = "DELETE"
        const val EXECUTE = "EXECUTE"

        //刷新
        const val REFRESH = "REFRESH"

        //OTA升级
        const val OTA_UPGRADE = "OTA_UPGRADE"
    }
}
