/*
 * Holds a user's session details as read from JSON by Gson; each nullable property binds to its
 * @SerializedName key, so a missing key leaves it null.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class UserInfoBean(
    @SerializedName("userId") var userId:String? = null,
    @SerializedName("token") var token:String? = null,
    @SerializedName("groupId") var groupId:String? = null,
    @SerializedName("exchange") var exchange:String? = null,
    @SerializedName("host") var host:String? = null,
    @SerializedName("locale") var locale:String? = null
)
