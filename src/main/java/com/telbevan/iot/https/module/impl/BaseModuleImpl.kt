/*
 * Holds the per-module state that implementations such as AccountModuleImpl read while building
 * requests: test flags, locale, host, token, user, group and app ids, group password, and mesh and
 * SigMesh keys. Each setter writes one field of this instance and each getter returns it, so
 * values last as long as the object and are not shared between instances. It also supplies
 * per-request values: a random request id, the current time and a fixed flavor.
 */
package com.telbevan.iot.https.module.impl

import android.content.Context

import com.telbevan.iot.https.module.BaseModule

import java.util.UUID

/**
 * module 子接口的基础实现类
 *
 */

open class BaseModuleImpl(override val context: Context) : BaseModule {
    //确保submodule 调用
    protected var localeString: String? = null
    /**
     * Both test flags are only stored and returned by setTest/isTest and setLocalTest/isLocalTest;
     * nothing in this class acts on them.
     */
    protected var localTestEnabled: Boolean = false
    protected var testEnabled: Boolean = false
    /**
     * Host and locale are nullable and stay null until they are set.
     */
    protected var hostString: String? = null
    /**
     * AccountModuleImpl adds this token to most request payloads; it holds whatever setStoredToken
     * last wrote.
     */
    protected var token: String = ""
    protected var userId: String = ""
    protected var groupId: String = ""
    protected var appId: String = ""
    protected var groupPassword: String = ""
    /**
     * The mesh name and password and the SigMesh app and net keys are stored exactly as given,
     * with no format checks.
     */
    protected var meshNameString: String = ""
    protected var meshPasswordString: String = ""
    protected var appKeyString: String = ""
    protected var netKeyString: String = ""

    /**
     * Milliseconds since the Unix epoch, written as a decimal string.
     */
    override fun getCurrentTime(): String {
        return System.currentTimeMillis().toString()
    }

    /**
     * Returns a new random UUID on each call, so each request gets its own id.
     */
    override fun getRequestId(): String {
        return UUID.randomUUID().toString()
    }

    override fun getApiKey(): String {
        return ""
    }

    override fun setTest(enabled: Boolean) {
        testEnabled = enabled
    }

    override fun isTest(): Boolean {
        return testEnabled
    }

    override fun setLocalTest(enabled: Boolean) {
        localTestEnabled = enabled
    }

    override fun isLocalTest(): Boolean {
        return localTestEnabled
    }

    /**
     * Returns the same constant on every call; AccountModuleImpl sends it as the flavor of each
     * payload.
     */
    override fun getFlavor(): String {
        return "telbevan"
    }

    override fun getLocale(): String? {
        return localeString
    }

    override fun setLocale(locale: String?) {
        localeString = locale
    }

    override fun getHost(): String? {
        return hostString
    }

    override fun setHost(host: String?) {
        hostString = host
    }

    /**
     * Overwrites the token without any checks; the next request that AccountModuleImpl builds
     * picks up the new value.
     */
    override fun setStoredToken(token: String) {
        this.token = token
    }

    override fun getStoredToken(): String {
        return token
    }

    override fun setStoredUserId(id: String) {
        userId = id
    }

    override fun getStoredUserId(): String {
        return userId
    }

    override fun setStoredGroupId(id: String) {
        groupId = id
    }

    override fun getStoredGroupId(): String {
        return groupId
    }

    override fun setStoredAppId(id: String) {
        appId = id
    }

    override fun getStoredAppId(): String {
        return appId
    }

    override fun setStoredGroupPassword(password: String) {
        groupPassword = password
    }

    override fun getStoredGroupPassword(): String {
        return groupPassword
    }

    //sigmesh 信息
    override fun getMeshName(): String = meshNameString

    override fun getMeshPassword(): String = meshPasswordString

    override fun setMeshName(meshName: String) {
        this.meshNameString = meshName
    }

    override fun setMeshPassword(meshPassword: String) {
        this.meshPasswordString = meshPassword
    }

    override fun setSigMeshAppKey(appKey: String) {
        this.appKeyString = appKey
    }

    override fun setSigMeshNetKey(netKey: String) {
        this.netKeyString = netKey
    }

    override fun getSigMeshAppKey(): String {
        return appKeyString
    }

    override fun getSigMeshNetKey(): String {
        return netKeyString
    }
}
