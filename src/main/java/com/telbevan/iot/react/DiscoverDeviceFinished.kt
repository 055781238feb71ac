/*
 * Passes the finished discovery count straight to the JavaScript callback.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Callback

internal class DiscoverDeviceFinished(private val onFinish: Callback) : (Int) -> Unit {
    override fun invoke(count: Int) {
        onFinish.invoke(count)
    }
}
