package com.telbevan.iot.api

/**
 * A controller that carries commands built by another net's [TransparentHandler], e.g. mesh
 * commands sent through a gateway over WAN. data holds "compactCommands" (the built commands) and
 * "byDeviceId" (the device that relays them); onResult receives the ids of the devices that
 * answered.
 */
interface CompatController {
    fun compatControl(data: Map<String, Any>, onResult: ((List<String>) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)
}
