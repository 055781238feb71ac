package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

/**
 * Payload of a REST request: the account fields of the account calls, or payloadList for an OTA
 * check. Fields left null are not sent.
 */
data class ReqPayloadBean(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("userId")
    var userId: String? = null,
    @SerializedName("username")
    var username: String? = null,
    @SerializedName("mobile")
    var mobile: String? = null,
    @SerializedName("email")
    var email: String? = null,
    @SerializedName("password")
    var password: String? = null,
    @SerializedName("newPassword")
    var newPassword: String? = null,
    @SerializedName("token")
    var token: String? = null,
    @SerializedName("flavor")
    var flavor: String? = null,
    @SerializedName("locale")
    var locale: String? = null,
    @SerializedName("payloadList")
    var payloadList: List<OtaCheckListBean>? = null
)
