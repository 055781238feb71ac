/*
 * Contract for running firmware updates: listeners receive state, progress and info keyed by
 * session ID, and startOta sends raw image bytes to a device.
 */
package com.telbevan.iot.api

import android.content.Context

interface OtaHandler {
    val state: OtaState
    /**
     * init and release default to no-ops, so implementers override only what they need.
     */
    fun init(context: Context) {}
    fun release() {}
    fun addOtaListener(onState: ((sessionId: String, state: Int, progress: Int, info: Map<String, Any?>) -> Unit)? = null)
    fun removeOtaListener(onState: ((sessionId: String, state: Int, progress: Int, info: Map<String, Any?>) -> Unit)? = null)
    fun requestConnectionPriority(priority: Int): Boolean
    fun startOta(deviceId: String, data: ByteArray): Boolean
    fun stopOta(deviceId: String? = null)
}
