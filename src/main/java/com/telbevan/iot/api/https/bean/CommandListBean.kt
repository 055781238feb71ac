/*
 * Holds one JSON record, read and written through Gson, that groups a status and error code with
 * session, group, mesh, server and OTA-check values; nested objects map to MeshBean, SigMeshBean
 * and a list of OtaCheckResultListBean.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable and defaults to null, so a key missing from the JSON leaves that
 * property null instead of failing.
 */
data class CommandListBean(
    @field:SerializedName("status")
    var status: String? = null,
    @field:SerializedName("errorCode")
    var errorCode: String? = null,
    @field:SerializedName("token")
    var token: String? = null,
    @field:SerializedName("userId")
    var userId: String? = null,
    @field:SerializedName("groupId")
    var groupId: String? = null,
    @field:SerializedName("groupName")
    var groupName: String? = null,
    @field:SerializedName("groupPassword")
    var groupPassword: String? = null,
    @field:SerializedName("mesh")
    var mesh: MeshBean? = null,
    @field:SerializedName("sigMesh")
    var sigMesh: SigMeshBean? = null,
    @field:SerializedName("locale")
    var locale: String? = null,
    @field:SerializedName("host")
    var host: String? = null,
    @field:SerializedName("mqttKey")
    var mqttKey: String? = null,
    @field:SerializedName("url")
    var url: String? = null,
    @field:SerializedName("otaCheckResultList")
    var otaCheckResultList: List<OtaCheckResultListBean>? = null
)
