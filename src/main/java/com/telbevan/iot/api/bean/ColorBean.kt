/*
 * Gson-mapped color entry; any field missing from the JSON stays null.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class ColorBean(
    @SerializedName("name")
    var name: String? = null,
    @SerializedName("spectrumRGB")
    var spectrumRGB: Int? = null,
    @SerializedName("temperature")
    var temperature: Int? = null
)
