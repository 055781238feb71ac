package com.telbevan.iot.core

/**
 * Ignores every OTA state callback; usable wherever a listener is required.
 */
internal object NoopOtaListener : (String, Int, Int?, Map<String, Any>?) -> Unit {
    override fun invoke(p1: String, p2: Int, p3: Int?, p4: Map<String, Any>?) {

    }
}
