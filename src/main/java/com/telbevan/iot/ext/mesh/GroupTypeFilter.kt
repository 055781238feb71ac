/*
 * Accepts a device bean only when its type string equals the name of DeviceType.GROUP.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.bean.DeviceListBean

internal object GroupTypeFilter : (DeviceListBean) -> Boolean {
    override fun invoke(device: DeviceListBean): Boolean {
        return device.type == DeviceType.GROUP.name
    }

}
