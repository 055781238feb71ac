/*
 * Contract that groups devices by network compatibility type, depending on whether compatible
 * networking is used.
 */
package com.telbevan.iot.api

import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.core.IotManagerImpl

interface ControlDistributeStrategy {
    fun compatMapFromDevices(devices: List<DeviceListBean>, useCompatNet: Boolean): Map<IotManagerImpl.NetCompat, List<DeviceListBean>>
}
