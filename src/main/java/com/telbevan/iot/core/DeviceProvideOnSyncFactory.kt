/*
 * Supplies, on each call, a new DeviceProvideOnSyncListener built around the held IotManagerImpl
 * and typed as a device-list handler.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.bean.DeviceListBean
import kotlin.jvm.internal.Lambda

private class DeviceProvideOnSyncFactory(private val manager: IotManagerImpl) :
    Lambda<Function1<List<DeviceListBean>, Unit>>(0),
    Function0<Function1<List<DeviceListBean>, Unit>> {
    override fun invoke(): Function1<List<DeviceListBean>, Unit> {
        return DeviceProvideOnSyncListener(manager)
    }
}
