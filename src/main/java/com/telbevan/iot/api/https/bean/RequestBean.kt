/*
 * Gson maps the JSON keys requestId and inputs here; either field stays null when its key is
 * absent.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

data class RequestBean(
    @SerializedName("requestId")
    var requestId: String? = null,
    @SerializedName("inputs")
    var inputs: MutableList<InputListBean>? = null
)
