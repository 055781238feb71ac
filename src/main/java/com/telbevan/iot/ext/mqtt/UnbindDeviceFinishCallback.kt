/*
 * Always reports FinishStates.Finish's state to the optional listener, whatever code it receives.
 */
package com.telbevan.iot.ext.mqtt

import com.telbevan.iot.api.FinishStates

internal class UnbindDeviceFinishCallback(private val onFinish: ((Int) -> Unit)?) : Function1<Int, Unit> {
    override fun invoke(code: Int) {
        onFinish?.invoke(FinishStates.Finish.state)
    }
}
