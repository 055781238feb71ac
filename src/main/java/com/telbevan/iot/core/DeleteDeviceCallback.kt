/*
 * Deferred action that, when invoked, reports the captured device to onResult, if one was given.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.bean.DeviceListBean

private class DeleteDeviceCallback(
    val onResult: ((DeviceListBean) -> Unit)?,
    val device: DeviceListBean
) : () -> Unit{
    override fun invoke() {
        if (onResult != null) {
            onResult.invoke(device)
        }
    }
}
