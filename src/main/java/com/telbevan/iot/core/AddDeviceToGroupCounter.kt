/*
 * Counts finished steps of a batch in the shared counter j and passes the state of the finishing
 * call to onFinish once the count reaches size.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.bean.DeviceListBean
import kotlin.jvm.internal.Ref

private class AddDeviceToGroupCounter(
    val map: Map<String, List<DeviceListBean>>,
    val group: Ref.ObjectRef<*>,
    val i: Ref.IntRef,
    val size: Int,
    val onResult: ((Int) -> Unit)?,
    val j: Ref.IntRef,
    val onFinish: ((Int) -> Unit)?
) : (Int) -> Unit{
    override fun invoke(state: Int) {
        // 全部完成后才回调 onFinish
        j.element++
        if (j.element == size) {
            onFinish?.invoke(state)
        }
    }
}
