/*
 * Declares a release hook for objects that hold resources.
 */
package com.telbevan.iot.ext.wlan

/**
 * 释放资源
 */
interface Releasable {
    fun release()
}
