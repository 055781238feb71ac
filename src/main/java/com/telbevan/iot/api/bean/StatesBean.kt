/*
 * Maps a device's state from JSON through Gson.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class StatesBean(
    @SerializedName("activeFlags") var activeFlags:Int? = 0,
    @SerializedName("on") var on:Boolean? = null,
    @SerializedName("online") var online:Boolean? = null,
    @SerializedName("brightness") var brightness:Int? = null,
    @SerializedName("color") var color:ColorBean? = null
)
