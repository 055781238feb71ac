/*
 * Sends one multi-element control request for a device, grouped by the network entries that the
 * compat map returns for it. Groups that do not use compat go straight to the origin network's
 * controller. Compat groups have commands built by the origin controller, and the compat
 * controller relays them through the online mesh gateway. The caller's onFinish callback runs on
 * the UI thread once, with NotSupported or Finish.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.CompatController
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.TransparentHandler
import com.telbevan.iot.library.log.logd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.multiElementControl(
    owner: IotControllerImpl,
    deviceId: String,
    extraParam: Map<String, Any>,
    onFinish: ((Int) -> Unit)?) {
    // The compat lookup runs in GlobalScope and is awaited, so this coroutine suspends until the
    // map is ready.
    val map = GlobalScope.async {  owner.iotManager.getCompatMap(listOf(deviceId)) }.await()
    logd(owner.TAG, "multiElementControl deviceId:$deviceId extraParam:$extraParam map:$map")
    // An empty map means no network can handle the device, so no controller is called.
    if (map.isEmpty()) {
        owner.runOnUiThread { onFinish?.invoke(FinishStates.NotSupported.state) }
        return
    }
    // Counts only the compat groups that reach command building, meaning both controller types
    // match and a gateway is online.
    var index = 0
    for ((netCompat, list) in map) {
        if (!netCompat.useCompat) {
            val controller = owner.iotManager.getController(netCompat.originNet)
            // Only the first device in the group is sent, and a missing controller is skipped
            // silently.
            controller?.multiElementControl(list[0].deviceId!!, extraParam)
        } else {
            val controller = owner.iotManager.getController(netCompat.originNet)
            val compat = owner.iotManager.getController(netCompat.compatNet!!)
            if (controller is TransparentHandler && compat is CompatController) {
                owner.iotManager.getOnlineMeshGateway()?.let { gateway ->
                    val compactCommands = GlobalScope.async {
                        if (index++ != 0) {
                            // every batch after the first waits 300 ms
                            Thread.sleep(300)
                        }
                        list.map {
                            controller.buildCommand(mapOf(
                                "deviceId" to it.deviceId!!,
                                "action" to "MultiElementControl",
                                "extraParam" to extraParam))
                        }
                    }.await()
                    // An ALL_DEVICE entry relays by its own id; any other type relays by the
                    // gateway's id.
                    val byDeviceId = if (list[0].type == DeviceType.ALL_DEVICE.name)
                        list[0].deviceId!! else gateway.deviceId!!
                    compat.compatControl(mapOf(
                        "compactCommands" to compactCommands,
                        "byDeviceId" to byDeviceId,
                        "targetDeviceId" to gateway.deviceId!!
                    ), { ids ->
                        owner.iotManager.deviceList.filter { ids.contains(it.deviceId) }.filterNotNull()
                    }, null)
                }
            }
        }
    }
    // Finish is reported even when groups were skipped because a controller or gateway was
    // missing.
    owner.runOnUiThread { onFinish?.invoke(FinishStates.Finish.state) }
}
