/*
 * Immutable outcome of a configuration attempt, with its BSSID and network address.
 */
package com.telbevan.iot.api

import java.net.InetAddress

data class ConfigResult(val success: Boolean, val bssid: String, val inetAddress: InetAddress)
