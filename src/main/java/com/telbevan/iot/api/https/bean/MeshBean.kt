/*
 * Holds a mesh name and password, the object CommandListBean reads from its mesh key.
 */
package com.telbevan.iot.api.https.bean

import com.google.gson.annotations.SerializedName

data class MeshBean(
    @field:SerializedName("meshName")
    var meshName: String? = null,
    @field:SerializedName("meshPassword")
    var meshPassword: String? = null
)
