package com.telbevan.iot.api

/**
 * A control parameter filled from a plain map, e.g. the one the JS side sends. build returns the
 * filled parameter, or null when map is null or holds a value of the wrong type.
 */
interface Param<T> {
    fun build(map: Map<String, *>?): T?
}
