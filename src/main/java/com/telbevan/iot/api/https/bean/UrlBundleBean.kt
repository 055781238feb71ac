/*
 * Pairs a tag string with a url string from JSON; both default to null.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

data class UrlBundleBean(
    @SerializedName("tag")
    var tag: String? = null,
    @SerializedName("url")var url: String? = null
)
