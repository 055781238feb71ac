/*
 * Forwards each device list it receives to onFail, or does nothing when onFail is null.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.bean.DeviceListBean
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

private class UnbindFailCallback(
    private val map: Map<*, *>,
    private val onResult: Function1<*, Unit>?,
    private val onFail: Function1<List<DeviceListBean>, Unit>?,
    private val index: Ref.IntRef,
    private val onFinish: Function1<Any?, Unit>?,
    private val deviceIds: List<*>
) : Lambda<Unit>(1), Function1<List<DeviceListBean>, Unit> {
    override fun invoke(devices: List<DeviceListBean>) {
        // The list passes through unchanged, so an empty list still reaches onFail.
        this.onFail?.let { onFail ->
            onFail(devices)
        }
    }
}
