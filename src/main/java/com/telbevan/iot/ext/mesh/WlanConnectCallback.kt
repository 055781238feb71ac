package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.ext.mesh.api.DeviceInfoCallback

internal class WlanConnectCallback(
        private val device: DeviceListBean,
        private val onSuccess: (DeviceListBean) -> Unit) :
        (DeviceInfoCallback?) -> Unit {
    /**
     * A null callback means onSuccess is never called. The Wi-Fi fields are written to a clone of
     * the device, and are skipped when deviceInfo is null.
     */
    override fun invoke(p1: DeviceInfoCallback?) {
        p1?.let {
            val bean = device.clone() as DeviceListBean
            bean.deviceInfo?.wifiHwModel = p1.wifiHwModel
            bean.deviceInfo?.wifiSwVersion = p1.wifiSwVersion
            bean.deviceInfo?.wifiMac = p1.wifiMac
            onSuccess.invoke(bean)
        }
    }
}
