/*
 * Holds the parameters carried in a message as a Gson-mapped data class; each property binds to
 * the JSON key in its @SerializedName, so the Kotlin names can change but the keys cannot.
 */
package com.telbevan.iot.api.bean

import com.google.gson.annotations.SerializedName
import com.telbevan.iot.api.https.bean.UrlBundleBean

/**
 * All properties default to null, so a key absent from the JSON leaves its property null.
 */
data class ParamsBean(
    @SerializedName("on") var on:Boolean? = null,
    @SerializedName("brightness") var brightness:Int? = null,
    @SerializedName("color") var color:ColorBean? = null,
    @SerializedName("groupId") var groupId:String? = null,
    @SerializedName("deactivate") var deactivate:Boolean? = null,
    @SerializedName("url") var url:String? = null,
    @SerializedName("urlBundles") var urlBundles:List<UrlBundleBean>? = null,
    @SerializedName("autoStart") var autoStart:Boolean? = null,
    @SerializedName("swVersion") var swVersion:String? = null,
    @SerializedName("newVersion") var newVersion:String? = null,
    @SerializedName("description") var description:String? = null
)
