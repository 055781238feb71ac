package com.telbevan.iot.api

import android.content.Context

/**
 * Firmware upgrades of the devices over every net: check, start and stop, with the state of each
 * device reported to the listeners.
 */
interface IotOtaHandler {
    fun init(context: Context)

    fun release()

    /**
     * The listener receives the device id, its state, the progress when known and extra data
     * (versions, description, totalTime when finished).
     */
    fun addOtaListener(listener: (deviceId: String, otaState: OtaState, progress: Int?, extData: Map<String, Any?>?) -> Unit)

    fun removeOtaListener(listener: (deviceId: String, otaState: OtaState, progress: Int?, extData: Map<String, Any?>?) -> Unit)

    /**
     * Returns false when a check is already running or none of deviceIds is known; onFinish then
     * receives a [FinishStates] state.
     */
    fun checkOtaAvailable(deviceIds: List<String>, extParam: Map<String, Any?>? = null, onResult: (List<OtaCheckResult>) -> Unit, onFinish: ((Int) -> Unit)? = null): Boolean

    /**
     * map may carry "otaData", "url", "newVersion" and "swVersion". Returns false when the upgrade
     * can't start.
     */
    fun startOta(deviceId: String, map: Map<String, Any?>): Boolean

    fun stopOta(deviceId: String, map: Map<String, Any?>)
}
