package com.telbevan.iot.library.log.api

/**
 * A leveled logger: d (debug), t (trace), w, i, e. debugLogEnabled switches the debug and trace
 * levels.
 */
interface Log {
    var debugLogEnabled: Boolean

    fun d(msg: String, vararg arguments: Any)

    fun t(msg: String, vararg arguments: Any)

    fun w(msg: String, vararg arguments: Any)

    fun i(msg: String, vararg arguments: Any)

    fun e(msg: String, vararg arguments: Any)
}
