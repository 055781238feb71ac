/*
 * Rejects the held React Native promise, if any, using the integer error as the code string.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise

internal class AddGroupListToRemoteCallback(private val promise: Promise?) : (Int) -> Unit {
    override fun invoke(error: Int) {
        promise?.reject(error.toString(), "")
    }
}
