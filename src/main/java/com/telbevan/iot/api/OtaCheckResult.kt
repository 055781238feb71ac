/*
 * Carries the new firmware version and optional description found for one device's OTA session.
 */
package com.telbevan.iot.api

data class OtaCheckResult(val deviceId: String, val sessionId: String, val newVersion: String, val description: String? = null)
