/*
 * An OTA state listener that ignores every update it receives.
 */
package com.telbevan.iot.core

internal object NoopOtaListener : (String, Int, Int?, Map<String, Any>?) -> Unit {
    override fun invoke(deviceId: String, otaState: Int, progress: Int?, extData: Map<String, Any>?) {

    }
}
