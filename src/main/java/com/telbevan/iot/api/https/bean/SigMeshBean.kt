/*
 * Carries the netKey and appKey strings from JSON; each stays null when its key is missing.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

data class SigMeshBean(
    @SerializedName("netKey")
    var netKey: String? = null,
    @SerializedName("appKey")
    var appKey: String? = null
)
