/*
 * Passes each finish code on to onFinish, and does nothing when onFinish is null.
 */
package com.telbevan.iot.ext.mesh

internal class AddDeviceToGroupFinish(private val onFinish: ((Int) -> Unit)?) :
        (Int) -> Unit {
    override fun invoke(code: Int) {
        onFinish?.invoke(code)
    }
}
