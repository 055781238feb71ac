/*
 * Counts unbind progress calls and sends FinishStates.Finish once the shared count equals the
 * map's size.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.FinishStates
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

private class UnbindProgressCallback(
    private val map: Map<*, *>,
    private val onResult: Function1<*, Unit>?,
    private val onFail: Function1<*, Unit>?,
    private val count: Ref.IntRef,
    private val onFinish: Function1<Any?, Unit>?,
    private val deviceIds: List<*>
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(index: Int) {
        this.count.element += 1
        // With two map entries, only the second call reports finish, since the check is an
        // equality.
        if (this.count.element == this.map.size) {
            this.onFinish?.invoke(FinishStates.Finish.state)
        }
    }
}
