package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.OtaHandler

/**
 * The OTA handler of JXMesh's manager; JXMesh.init must have run before first use.
 */
class JXMeshOtaHandler : OtaHandler by JXMesh.manager.otaHandler!!
