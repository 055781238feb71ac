/*
 * Carries three optional custom values, an Int, a Boolean and a String, through Gson by key.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class CustomDataBean(
        @SerializedName("fooValue") var fooValue: Int? = null,
        @SerializedName("barValue") var barValue: Boolean? = null,
        @SerializedName("bazValue") var bazValue: String? = null
)
