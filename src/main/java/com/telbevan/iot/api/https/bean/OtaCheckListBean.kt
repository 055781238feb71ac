package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

/**
 * One entry of an OTA check: a group of devices sharing manufacturer, models and firmware version.
 * The server answers each entry under the same sessionId. deviceId and iccid name a single device
 * and stay null for a group.
 */
data class OtaCheckListBean(
    @SerializedName("sessionId")
    var sessionId: String? = null,
    @SerializedName("manufacturerId")
    var manufacturerId: String? = null,
    @SerializedName("deviceId")
    var deviceId: String? = null,
    @SerializedName("iccid")
    var iccid: String? = null,
    @SerializedName("modelId")
    var modelId: String? = null,
    @SerializedName("hwModel")
    var hwModel: String? = null,
    @SerializedName("swVersion")
    var swVersion: String? = null
)
