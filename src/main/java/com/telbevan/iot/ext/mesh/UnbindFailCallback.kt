/*
 * Turns a list-based unbind failure into a single-id callback by sending only the first element's
 * deviceId. Nothing is sent when that id is null.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.bean.DeviceListBean

internal class UnbindFailCallback(
        private val onFail: ((String) -> Unit)? = null
) : (List<DeviceListBean>) -> Unit {

    override fun invoke(list: List<DeviceListBean>) {
        list[0].deviceId?.let {
            onFail?.invoke(it)
        }
    }
}
