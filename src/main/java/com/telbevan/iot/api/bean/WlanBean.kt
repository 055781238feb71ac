package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * WLAN数据
 */
data class WlanBean(
    @field:SerializedName("id")
    var id: String? = null,
    @field:SerializedName("bssid")
    var bssid: String? = null,
    @field:SerializedName("freq")
    var freq: String? = null,
    @field:SerializedName("level")
    var level: String? = null,
    @field:SerializedName("flags")
    var flags: List<String>? = null,
    @field:SerializedName("type")
    var type: String? = null,
    @field:SerializedName("ssid")
    var ssid: String? = null,
    @field:SerializedName("key")
    var key: String? = null
)
