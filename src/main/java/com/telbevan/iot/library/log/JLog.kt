/*
 * Sends log calls to a logcat Logger behind two switches: d and t need both debugLogEnabled and
 * toLogcatEnabled, while w, i and e need only toLogcatEnabled.
 */
package com.telbevan.iot.library.log

import com.telbevan.iot.library.log.api.Log

object JLog : Log {
    override var debugLogEnabled = true
    var toLogcatEnabled = true

    /**
     * One Logger instance serves every level.
     */
    private val logger = Logger("logcat")

    override fun d(msg: String, vararg arguments: Any) {
        if (debugLogEnabled) {
            if (toLogcatEnabled) logger.d(msg, *arguments)
        }
    }

    override fun t(msg: String, vararg arguments: Any) {
        if (debugLogEnabled) {
            if (toLogcatEnabled) logger.t(msg, *arguments)
        }
    }

    override fun w(msg: String, vararg arguments: Any) {
        if (toLogcatEnabled) logger.w(msg, *arguments)
    }

    override fun i(msg: String, vararg arguments: Any) {
        if (toLogcatEnabled) logger.i(msg, *arguments)
    }

    override fun e(msg: String, vararg arguments: Any) {
        if (toLogcatEnabled) logger.e(msg, *arguments)
    }

}
