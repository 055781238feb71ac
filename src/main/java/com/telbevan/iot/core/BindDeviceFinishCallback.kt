/*
 * Relays the state to onFinish if set, otherwise ignores it.
 */
package com.telbevan.iot.core

private class BindDeviceFinishCallback(
    private val onFinish: ((Int) -> Unit)?
) : (Int) -> Unit {
    override fun invoke(state: Int) {
        onFinish?.invoke(state)
    }
}
