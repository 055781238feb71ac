/*
 * Maps a device bean to its idInt, which is null when the bean has none.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.bean.DeviceListBean

internal object GroupIdMapper : (DeviceListBean) -> Int? {
    override fun invoke(group: DeviceListBean): Int? {
        return group.idInt
    }
}
