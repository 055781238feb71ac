/*
 * Forwards an integer result to the React callback, if one was given.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Callback

class AddDeviceToGroupFinishListener(private val onFinish: Callback?) : (Int) -> Unit {

    override fun invoke(result: Int) {
        onFinish?.invoke(result)
    }
}
