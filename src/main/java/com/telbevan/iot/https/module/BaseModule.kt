/*
 * Defines the state shared by every module interface: an Android Context plus paired getters and
 * setters for stored credentials, mesh and SIG mesh keys, IDs, test flags, host and locale, all
 * strings except the Boolean flags.
 */
package com.telbevan.iot.https.module

import android.content.Context

interface BaseModule {

    val context: Context

    fun getApiKey(): String

    fun getFlavor(): String

    fun getRequestId(): String

    fun getCurrentTime(): String

    fun getMeshName(): String

    fun setMeshName(meshName: String)

    fun getMeshPassword(): String

    fun setMeshPassword(meshPassword: String)

    fun getSigMeshNetKey(): String

    fun setSigMeshNetKey(netKey: String)

    fun getSigMeshAppKey(): String

    fun setSigMeshAppKey(appKey: String)

    fun getStoredAppId(): String

    fun setStoredAppId(id: String)

    fun getStoredToken(): String

    fun setStoredToken(token: String)

    fun getStoredUserId(): String

    fun setStoredUserId(id: String)

    fun getStoredGroupId(): String

    fun setStoredGroupId(id: String)

    fun getStoredGroupPassword(): String

    fun setStoredGroupPassword(password: String)

    fun isTest(): Boolean

    fun setTest(enabled: Boolean)

    fun isLocalTest(): Boolean

    fun setLocalTest(enabled: Boolean)

    /**
     * Defaults to null while setHost has no default, so an implementation must override both for a
     * set host to be read back; getLocale below works the same way.
     */
    fun getHost(): String? = null

    fun setHost(host: String?)

    fun getLocale(): String? = null

    fun setLocale(locale: String?)
}
