package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * Hardware and firmware facts of a device. The OTA check groups devices by manufacturerId,
 * hwModel (wifiHwModel for gateways), modelId and swVersion (wifiSwVersion for gateways). The
 * mesh parsers fill manufacturer, model/productUUID and the version fields from what the Telink SDK
 * reports. Every field stays null when its key is absent.
 */
data class DeviceInfoBean(
    @SerializedName("manufacturerId")
    var manufacturerId: String? = null,

    @SerializedName("modelId")
    var modelId: String? = null,

    @SerializedName("hwModel")
    var hwModel: String? = null,

    @SerializedName("swVersion")
    var swVersion: String? = null,

    @SerializedName("wifiHwModel")
    var wifiHwModel: String? = null,

    @SerializedName("wifiSwVersion")
    var wifiSwVersion: String? = null,

    @SerializedName("wifiMac")
    var wifiMac: String? = null,

    @SerializedName("mac")
    var mac: String? = null,

    @SerializedName("ip")
    var ip: String? = null,

    @SerializedName("manufacturer")
    var manufacturer: Int? = null,

    @SerializedName("model")
    var model: Int? = null,

    @SerializedName("productUUID")
    var productUUID: Int? = null,

    @SerializedName("firmwareVersion")
    var firmwareVersion: String? = null,

    @SerializedName("hardwareVersion")
    var hardwareVersion: String? = null,

    @SerializedName("softwareVersion")
    var softwareVersion: String? = null,

    @SerializedName("afSdkVersion")
    var afSdkVersion: String? = null
)
