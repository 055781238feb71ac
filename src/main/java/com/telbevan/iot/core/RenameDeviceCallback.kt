/*
 * Takes no input and passes the device captured at construction to onResult, doing nothing when
 * onResult is null.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.bean.DeviceListBean
import kotlin.jvm.internal.Lambda

private class RenameDeviceCallback(
    private val onResult: Function1<DeviceListBean, Unit>?,
    private val device: DeviceListBean
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        this.onResult?.invoke(this.device)
    }
}
