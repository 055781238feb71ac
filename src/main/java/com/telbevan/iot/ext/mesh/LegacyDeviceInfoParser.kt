/*
 * Converts a DeviceInfo into a DeviceListBean, and returns null for any other input. Type, ext
 * type and traits come from OriginType, looked up by the product UUID. The device id is built from
 * the MAC address. Gateways get the MESH and WAN network flags, and every other type gets MESH
 * alone.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.DeviceInfoParser
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.bean.DeviceInfoBean
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.NameBean
import com.telink.bluetooth.light.DeviceInfo

class LegacyDeviceInfoParser : DeviceInfoParser<DeviceListBean> {
    override fun <T> parse(deviceInfo: T): DeviceListBean? {
        if (deviceInfo !is DeviceInfo) return null
        val device = DeviceListBean()
        device.apply {
            // This runs first so that type is already set when defaultName and networkFlags read
            // it below.
            handleLegacyType(this, deviceInfo)

            deviceId = convertMacToId(deviceInfo.macAddress)
            idInt = deviceInfo.meshAddress
            willReportState = true

            // The default name joins the type and the id, for example "GATEWAY aabbccddeeff".
            name = NameBean(
                deviceName = deviceInfo.deviceName,
                groupName = deviceInfo.meshName,
                defaultName = "${type} ${deviceId}",
            )

            networkFlags = if (type == DeviceType.GATEWAY.name) {
                NetFlag.addFlags(
                    flags = intArrayOf(
                        NetFlag.MESH.flag,
                        NetFlag.WAN.flag
                    )
                )
            } else {
                NetFlag.MESH.flag
            }

            // hardwareVersion is a fixed string, the firmware revision is trimmed, and the MAC
            // address is stored in afSdkVersion.
            this.deviceInfo = DeviceInfoBean(
                manufacturer = deviceInfo.manufactureID,
                productUUID = deviceInfo.productUUID,
                hardwareVersion = "Mesh8267",
                softwareVersion = deviceInfo.firmwareRevision?.trim(),
                afSdkVersion = deviceInfo.macAddress
            )
        }

        return device
    }

    private fun handleLegacyType(device: DeviceListBean, deviceInfo: DeviceInfo) {
        OriginType.fromProductId(deviceInfo.productUUID).let {
            device.type = it.deviceType.name
            device.extType = it.name
            device.traits = OriginType.traitsFromType(it)
        }
    }

    /**
     * Example: "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff".
     */
    private fun convertMacToId(mac: String): String {
        return mac.replace(":", "").lowercase()
    }
}
