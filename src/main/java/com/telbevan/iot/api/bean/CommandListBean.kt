/*
 * Groups a command batch for Gson: id strings, device and execution lists, a hex string, status,
 * error code and states.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

/**
 * Each property defaults to null, so a key missing from the JSON leaves it null.
 */
data class CommandListBean(
    @SerializedName("ids") var ids: List<String>? = null,
    @SerializedName("devices") var devices: List<DeviceListBean>? = null,
    @SerializedName("execution") var execution: List<ExecutionListBean>? = null,
    @SerializedName("execHex") var execHex: String? = null,
    @SerializedName("status") var status: String? = null,
    @SerializedName("errorCode") var errorCode: String? = null,
    @SerializedName("states") var states: StatesBean? = null
)
