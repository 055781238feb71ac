/*
 * Passes a list of devices straight on to onFail; when onFail is null the call does nothing.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.bean.DeviceListBean

private class BindDeviceFailCallback(
    private val onFail: ((List<DeviceListBean>) -> Unit)?
) : (List<DeviceListBean>) -> Unit{
    override fun invoke(devices: List<DeviceListBean>) {
        onFail?.invoke(devices)
    }
}
