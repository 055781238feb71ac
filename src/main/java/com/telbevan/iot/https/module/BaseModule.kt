package com.telbevan.iot.https.module

import android.content.Context

interface BaseModule {

    val context: Context

    val apiKey: String

    val flavor: String

    val requestId: String

    val currentTime: String

    var meshName: String

    var meshPassword: String

    var sigMeshNetKey: String

    var sigMeshAppKey: String

    var storedAppId: String

    var storedToken: String

    var storedUserId: String

    var storedGroupId: String

    var storedGroupPassword: String

    var isTest: Boolean

    var isLocalTest: Boolean

    /**
     * Defaults to null, so unless overridden this ignores whatever setHost was given; getLocale
     * and setLocale pair the same way.
     */
    fun getHost(): String? = null

    fun setHost(host: String?)

    fun getLocale(): String? = null

    fun setLocale(locale: String?)
}
