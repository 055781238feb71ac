package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * The names of a device: the one the cloud gives (name), the user's (nickname), the ones the
 * device reports (deviceName, groupName) and the fallback built from type and id (defaultName).
 * Each stays null when its key is absent.
 */
data class NameBean(
    @SerializedName("name")
    var name: String? = null,

    @SerializedName("nickname")
    var nickname: String? = null,

    @SerializedName("deviceName")
    var deviceName: String? = null,

    @SerializedName("groupName")
    var groupName: String? = null,

    @SerializedName("defaultName")
    var defaultName: String? = null
)
