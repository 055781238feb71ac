/*
 * Carries one inbound request for Gson: a request id, a routing key, a list of inputs and a
 * numeric timestamp, all nullable.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class InputBean(
    @SerializedName("requestId")
    var requestId: String? = null,

    @SerializedName("routingKey")
    var routingKey: String? = null,

    @SerializedName("inputs")
    var inputs: List<InputListBean>? = null,

    @SerializedName("timestamp")
    var timestamp: Long? = null
)
