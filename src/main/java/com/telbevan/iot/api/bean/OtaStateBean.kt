package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * A device's firmware upgrade as last reported. state holds an OtaState name; progress reads 0
 * when the key is absent.
 */
data class OtaStateBean(
    @SerializedName("state")
    var state: String? = null,

    @SerializedName("progress")
    var progress: Int = 0,

    @SerializedName("swVersion")
    var swVersion: String? = null,

    @SerializedName("newVersion")
    var newVersion: String? = null,

    @SerializedName("description")
    var description: String? = null
)
