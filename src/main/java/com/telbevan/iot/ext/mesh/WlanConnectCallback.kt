/*
 * Copies a device bean, fills in its deviceInfo's Wi-Fi hardware model, software version and MAC
 * from the callback data, and passes the copy to onSuccess. A null callback value produces no
 * call.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.ext.mesh.api.DeviceInfoCallback

internal class WlanConnectCallback(
        private val device: DeviceListBean,
        private val onSuccess: (DeviceListBean) -> Unit) :
        (DeviceInfoCallback?) -> Unit {
    override fun invoke(wlanInfo: DeviceInfoCallback?) {
        wlanInfo?.let {
            val bean = device.clone() as DeviceListBean
            bean.deviceInfo?.wifiHwModel = wlanInfo.wifiHwModel
            bean.deviceInfo?.wifiSwVersion = wlanInfo.wifiSwVersion
            bean.deviceInfo?.wifiMac = wlanInfo.wifiMac
            onSuccess.invoke(bean)
        }
    }
}
