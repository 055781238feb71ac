package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.Controller

/**
 * The controller of JXMesh's manager; JXMesh.init must have run before first use.
 */
class JXMeshController : Controller by JXMesh.manager.controller!!
