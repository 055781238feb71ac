package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

/**
 * The server's answer to one [OtaCheckListBean], matched by sessionId. An upgrade is available
 * when newVersion and url or urlBundles are set; otherwise only sessionId comes back.
 */
data class OtaCheckResultListBean(
    @SerializedName("sessionId")
    var sessionId: String? = null,
    @SerializedName("newVersion")
    var newVersion: String? = null,
    @SerializedName("url")
    var url: String? = null,
    @SerializedName("urlBundles")
    var urlBundles: List<UrlBundleBean>? = null,
    @SerializedName("description")
    var description: String? = null
)
