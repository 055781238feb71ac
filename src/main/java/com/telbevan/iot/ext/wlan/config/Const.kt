/*
 * Two fixed port numbers, one for discovery and one for provisioning communication.
 */
package com.telbevan.iot.ext.wlan.config

object Const {
    const val DISCOVER_PORT = 15200
    // 配网通信端口
    const val COMM_PORT = 6002
}
