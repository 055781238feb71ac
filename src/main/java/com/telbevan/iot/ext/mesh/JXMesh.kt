/*
 * Process-wide entry point that lazily creates one manager, controller and OTA handler.
 */
package com.telbevan.iot.ext.mesh

import android.content.Context
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.OtaHandler

object JXMesh {

    private var isInitCalled = false
    private var isInited = false

    val manager: MeshManager by lazy { MeshManager() }

    val controller: Controller by lazy { JXMeshController() }

    val otaHandler: OtaHandler by lazy { JXMeshOtaHandler() }

    fun init(context: Context, configMap: Map<String, Any>?) {
        isInitCalled = true
        // Repeated init calls stop here until release resets the flags, so manager.init runs once
        // per cycle.
        if (isInited) return
        isInited = true
        manager.init(context, configMap)
    }

    fun release() {
        manager.release()
        isInited = false
        isInitCalled = false
    }
}
