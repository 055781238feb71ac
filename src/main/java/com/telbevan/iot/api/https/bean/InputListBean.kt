/*
 * Pairs an intent string with a ReqPayloadBean payload; either stays null when absent from the
 * JSON.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

data class InputListBean(
    @field:SerializedName("intent")
    var intent: String? = null,
    @field:SerializedName("payload")
    var payload: ReqPayloadBean? = null
)
