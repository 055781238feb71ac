/*
 * Counts removal results and calls onFinish with the latest result once every map entry has
 * reported.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.bean.DeviceListBean
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

private class RemoveDeviceFromGroupCallback(
    private val map: Map<*, *>,
    private val groupId: String,
    private val group: DeviceListBean,
    private val index: Ref.IntRef,
    private val onResult: Function1<Any, Unit>?,
    private val count: Ref.IntRef,
    private val onFinish: Function1<Any?, Unit>?
) : Lambda<Unit>(1), Function1<Int, Unit> {
    override fun invoke(result: Int) {
        this.count.element += 1
        // count is a shared Ref, so a three-entry map fires onFinish only on the third call.
        if (this.count.element == this.map.size) {
            this.onFinish?.invoke(result)
        }
    }
}
