package com.telbevan.iot.api

/**
 * Raw data to and from a device's MCU. onFinish receives a [FinishStates] state.
 */
interface McuTransparentController {
    fun sendTransparentControlData(deviceId: String, data: ByteArray, extParam: Map<String, Any>? = null, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    /**
     * The listener receives the device id, the data and any extra parameters.
     */
    fun addTransparentDataListener(onReceive: (String, ByteArray, Map<String, Any>?) -> Unit)

    fun removeTransparentDataListener(onReceive: (String, ByteArray, Map<String, Any>?) -> Unit)
}
