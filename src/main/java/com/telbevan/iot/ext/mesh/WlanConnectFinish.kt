/*
 * Passes each Wi-Fi connect finish code on to onFinish, and does nothing when onFinish is null.
 */
package com.telbevan.iot.ext.mesh

internal class WlanConnectFinish(private val onFinish: ((Int) -> Unit)?)
    : (Int) -> Unit {
    override fun invoke(code: Int) {
        onFinish?.invoke(code)
    }
}
