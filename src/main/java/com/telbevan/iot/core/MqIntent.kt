/*
 * Holds intent name strings; SYNC, REFRESH and DELETE carry the same values as the matching
 * MqCommand constants.
 */
package com.telbevan.iot.core

class MqIntent {
    companion object {
        // 查询
        const val QUERY = "QUERY"
        // 变更
        const val EXECUTE = "EXECUTE"

        // 同步
        const val SYNC = "SYNC"
        // 更新
        const val UPDATE = "UPDATE"
        // 刷新
        const val REFRESH = "REFRESH"
        // 删除
        const val DELETE = "DELETE"
    }
}
