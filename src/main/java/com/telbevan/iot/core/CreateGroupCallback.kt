/*
 * Hands each received state to onFinish; a null onFinish makes every call do nothing.
 */
package com.telbevan.iot.core

class CreateGroupCallback(
    private val onFinish: ((Int) -> Unit)?
) : (Int) -> Unit{
    override fun invoke(state: Int) {
        onFinish?.invoke(state)
    }
}
