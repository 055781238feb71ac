package com.telbevan.iot.api

/**
 * Converts between a device's raw alarm parameters and an alarm of type T.
 */
interface AlarmParser<T> {
    fun parse(param: IntArray): T

    fun fromData(data: T): IntArray
}
