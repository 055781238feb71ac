/*
 * Rejects the held React promise, using the integer as its error code string.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise

internal class DeleteDeviceFailure(private val promise: Promise?): (Int) -> Unit {
    override fun invoke(code: Int) {
        promise?.reject("$code", "")
    }
}
