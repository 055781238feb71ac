package com.telbevan.iot.ext.mqtt

import com.telbevan.iot.api.FinishStates

internal class SyncDevicesErrorCallback(private val onFinish: ((Int) -> Unit)?) : Function0<Unit> {
    override fun invoke() {
        // Always reports FinishStates.Error, and does nothing when onFinish is null.
        onFinish?.invoke(FinishStates.Error.state)
    }
}
