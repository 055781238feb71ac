/*
 * Rejects the optional promise with the integer code, as text, and an empty message.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise

internal class RenameDeviceErrorHandler(
        private val promise: Promise?
) : Function1<Int, Unit> {

    override fun invoke(code: Int) {
        promise?.reject(code.toString(), "")
    }
}
