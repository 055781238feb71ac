/*
 * Passes the bind finish code to the React callback, or does nothing when the callback is null.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Callback

class BindDeviceFinishCallback(private val onFinish: Callback?) : (Int) -> Unit {
    override fun invoke(code: Int) {
        onFinish?.invoke(code)
    }
}
