/*
 * Reports FinishStates.Error's state to the optional onFinish listener, skipping a null listener.
 */
package com.telbevan.iot.ext.mqtt

import com.telbevan.iot.api.FinishStates

internal class FinishWithErrorCallback(private val onFinish: ((Int) -> Unit)?) : Function0<Unit> {
    override fun invoke() {
        onFinish?.invoke(FinishStates.Error.state)
    }
}
