/*
 * Carries one command response to and from JSON through Gson, with each nullable property bound to
 * a named key.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * The lowercase JSON key "mqttkey" maps to the camel-case property mqttKey.
 */
data class CommandBean(
    @SerializedName("status") var status: String? = null,
    @SerializedName("errorCode") var errorCode: String? = null,
    @SerializedName("token") var token: String? = null,
    @SerializedName("groupId") var groupId: String? = null,
    @SerializedName("groupName") var groupName: String? = null,
    @SerializedName("mqttkey") var mqttKey: String? = null,
    @SerializedName("url") var url: String? = null)
