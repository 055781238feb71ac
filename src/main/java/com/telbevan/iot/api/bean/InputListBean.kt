package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * One input of an [InputBean]: what is asked (intent) and its payload. Either may be null.
 */
data class InputListBean(
    @SerializedName("intent")
    var intent: String? = null,

    @SerializedName("payload")
    var payload: PayloadBean? = null
)
