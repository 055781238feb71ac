package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * A reply or report from the cloud or a device, the counterpart of [InputBean]. Every field stays
 * null when its key is absent.
 */
data class OutputBean(
    @SerializedName("requestId")
    var requestId: String? = null,

    @SerializedName("routingKey")
    var routingKey: String? = null,

    @SerializedName("intent")
    var intent: String? = null,

    @SerializedName("payload")
    var payload: PayloadBean? = null
)
