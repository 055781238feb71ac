/*
 * Forwards the removal count to the callback, doing nothing if none was given.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Callback

internal class RemoveDeviceFromGroupFinished(private val onFinish: Callback?) : (Int) -> Unit {
    override fun invoke(count: Int) {
        onFinish?.invoke(count)
    }
}
