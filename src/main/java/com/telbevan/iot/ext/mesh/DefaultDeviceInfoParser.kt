/*
 * Builds a DeviceListBean from a mesh DeviceInfo and returns null for any other input. The type
 * fields are set first because the default name and the network flags are derived from device.type
 * afterwards. Identity comes from the MAC and the mesh address, and the manufacturer, product
 * UUID, MAC and trimmed firmware revision are copied into DeviceInfoBean.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.DeviceInfoParser
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.bean.DeviceInfoBean
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.NameBean
import com.telink.bluetooth.light.DeviceInfo

class DefaultDeviceInfoParser: DeviceInfoParser<DeviceListBean> {
    override fun <T> parse(deviceInfo: T): DeviceListBean? {
        if(deviceInfo is DeviceInfo){
            val device = DeviceListBean()
            handleNewType(device,deviceInfo)
            // E.g. "AA:BB:0C" becomes "aabb0c".
            device.deviceId = convertMacToId(deviceInfo.macAddress)
            device.idInt = deviceInfo.meshAddress
            device.willReportState = true
            // E.g. "Mesh device aabb0c" when the product UUID maps to no type.
            device.name = NameBean(groupName = deviceInfo.meshName,deviceName = deviceInfo.deviceName,defaultName = "${device.type} ${device.deviceId}")
            // Gateways get the MESH and WAN flags combined. Every other type, including the
            // fallback, gets MESH only.
            device.networkFlags = if(device.type == DeviceType.GATEWAY.name){
                val f = intArrayOf(NetFlag.MESH.flag, NetFlag.WAN.flag)
                NetFlag.addFlags(flags = f)
            }else{
                NetFlag.MESH.flag
            }
            device.deviceInfo = DeviceInfoBean(
                manufacturer = deviceInfo.manufactureID,
                model = deviceInfo.productUUID,
                modelId = "Mesh8267",
                mac = deviceInfo.macAddress,
                firmwareVersion = deviceInfo.firmwareRevision?.trim()
            )
            return device
        }
        return null
    }

    private fun handleNewType(device: DeviceListBean, deviceInfo: DeviceInfo) {
        val deviceType = deviceTypeFrom(deviceInfo.productUUID)
        device.type = deviceType?.name
        // extType is computed from the possibly null type before the fallback below, so it sees
        // null for unknown products.
        device.extType = extTypeNameFrom(deviceType, deviceInfo.productUUID)

        // Every device gets the same four traits regardless of type.
        device.traits = listOf("OnOff", "Brightness", "ColorSpectrum", "ColorTemperature")

        if (deviceType == null) {
            device.type = "Mesh device"
        }
    }

    private fun convertMacToId(mac: String): String {
        return mac.replace(":", "").toLowerCase()
     }
}
