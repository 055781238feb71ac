package com.telbevan.iot.api

/**
 * Builds an R (a device) from what a net's SDK reports about it; null when deviceInfo is not a kind
 * the parser knows.
 */
interface DeviceInfoParser<R> {
    fun <T> parse(deviceInfo: T): R?
}
