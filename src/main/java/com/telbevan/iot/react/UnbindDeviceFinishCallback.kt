/*
 * Wraps a nullable React Native Callback as an (Int) -> Unit function that forwards the code.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Callback

internal class UnbindDeviceFinishCallback(private val onFinish: Callback?) : (Int) -> Unit {
    override fun invoke(code: Int) {
        onFinish?.invoke(code)
    }
}
