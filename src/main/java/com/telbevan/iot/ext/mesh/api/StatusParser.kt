package com.telbevan.iot.ext.mesh.api

/**
 * Builds a device state T from the parameters of a status notification (one unsigned byte each).
 */
interface StatusParser<T> {
    fun parse(params: IntArray): T
}
