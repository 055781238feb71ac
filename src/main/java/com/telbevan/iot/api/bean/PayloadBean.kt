/*
 * Groups the optional lists and user info that a message payload may carry, each bound by Gson to
 * its named JSON key.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName

data class PayloadBean(
    @SerializedName("commands") var commands:List<CommandListBean>? = null,
    @SerializedName("devices") var devices:List<DeviceListBean>? = null,
    @SerializedName("wlanList") var wlanList:List<WlanBean>? = null,
    @SerializedName("userInfo") var userInfo:UserInfoBean? = null
)
