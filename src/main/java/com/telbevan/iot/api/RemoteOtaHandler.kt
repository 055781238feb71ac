package com.telbevan.iot.api

/**
 * An [OtaHandler] whose devices fetch and flash their firmware themselves. extParam carries "url"
 * (or "urlBundles") and "newVersion"; the failure callback receives a [FinishStates] state.
 */
interface RemoteOtaHandler {
    /**
     * Tells the device to start the upgrade it was given.
     */
    fun startRemoteOta(deviceId: String, extParam: Map<String, Any>, onStart: (() -> Unit)? = null, onStartFailed: ((Int) -> Unit)? = null)

    /**
     * Hands the device the firmware location and version.
     */
    fun pushRemoteOtaInfo(deviceId: String, extParam: Map<String, Any>, onSuccess: (() -> Unit)? = null, onFailure: ((Int) -> Unit)? = null)
}
