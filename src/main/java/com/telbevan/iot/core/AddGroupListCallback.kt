/*
 * Forwards each state it receives to onFinish, or drops it when onFinish is null.
 */
package com.telbevan.iot.core

class AddGroupListCallback(
    private val onFinish: ((Int) -> Unit)?
) : (Int) -> Unit {
    override fun invoke(state: Int) {
        onFinish?.invoke(state)
    }
}
