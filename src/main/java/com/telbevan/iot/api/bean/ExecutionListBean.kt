/*
 * Pairs one command name with its parameters, both nullable, for Gson mapping.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class ExecutionListBean(
    @SerializedName("command")
    var command: String? = null,

    @SerializedName("params")
    var params: ParamsBean? = null
)
