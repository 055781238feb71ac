/*
 * Gson maps requestId and a payload object, whose commands list sits in RespPayloadBean.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

data class ResponseBean(
    @SerializedName("requestId")
    var requestId: String? = null,
    @SerializedName("payload")
    var payload: RespPayloadBean? =null
)
