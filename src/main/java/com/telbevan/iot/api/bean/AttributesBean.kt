/*
 * Gson-mapped attributes whose JSON keys match the property names; any field missing from the JSON
 * stays null.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class AttributesBean(
    @SerializedName("temperatureMinK")
    var temperatureMinK: Int? = null,
    @SerializedName("temperatureMaxK")
    var temperatureMaxK: Int? = null,
    @SerializedName("colorModel")
    var colorModel: String? = null,
    @SerializedName("sceneReversible")
    var sceneReversible: Boolean? = null
)
