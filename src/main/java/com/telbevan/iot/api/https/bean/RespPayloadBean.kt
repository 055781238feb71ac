/*
 * Holds the commands list of a payload; it stays null when Gson finds no commands key.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

data class RespPayloadBean(
    @SerializedName("commands")
    var commands: MutableList<CommandListBean>? = null
)
