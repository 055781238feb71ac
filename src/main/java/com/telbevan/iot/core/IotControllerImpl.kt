package com.telbevan.iot.core

import com.telbevan.iot.api.CompatController
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.OnOffParam
import com.telbevan.iot.api.TransparentHandler
import com.telbevan.iot.library.log.logd
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

class IotControllerImpl {
    fun runOnUiThread(func: () -> Unit): Job {
        return launch(UI) {
            func()
        }
    }

    fun setOnOff(
            deviceId: String,
            onFinish: ((finishState: Any) -> Unit)?,
            on: Boolean,
            param: OnOffParam,
            onResult: ((String) -> Unit)?) {
        // This runs on the default dispatcher, so every caller callback is posted back through
        // runOnUiThread.
        launch {
            val map = async { iotManager.getCompatMap(listOf(deviceId)) }.await()
            logd(TAG, "setOnOff map:$map")
            // No compat mapping for the device means it cannot be controlled, so the caller is
            // told NotSupported.
            if (map.isEmpty()) {
                runOnUiThread { onFinish?.invoke(FinishStates.NotSupported.state) }
                return@launch
            }
            map.entries.forEach { (compatKey, deviceIdList) ->
                if (compatKey.useCompat) {
                    val fromController = iotManager.getController(compatKey.originNet)
                    // compatNet is assumed non-null whenever useCompat is set.
                    val toController = iotManager.getController(compatKey.compatNet!!)

                    if (fromController is TransparentHandler && toController is CompatController) {
                        // Without an online mesh gateway the remaining entries are skipped as well
                        val onlineMeshGateway = iotManager.onlineMeshGateway ?: return@launch

                        val commands = async {
                            deviceIdList.map {
                                fromController.buildCommand(
                                        mapOf(
                                                "deviceId" to it.deviceId!!,
                                                "action" to "SetOnOff",
                                                "on" to on
                                        )
                                )
                            }
                        }.await()

                        // Only the first device's type picks the route: an ALL_DEVICE list is sent
                        // through the stored group id, anything else through the online mesh
                        // gateway.
                        val byDeviceId: String = if (deviceIdList[0].type == DeviceType.ALL_DEVICE.name) {
                            baseModule?.storedGroupId!!
                        } else {
                            onlineMeshGateway.deviceId!!
                        }
                        toController.compatControl(
                                mapOf(
                                        "compactCommands" to commands,
                                        "byDeviceId" to byDeviceId
                                ),
                                { deviceIdList: List<String> ->
                                    iotManager.deviceList.filter { res ->
                                        deviceIdList.contains(res.deviceId)
                                    }.filterNotNull()
                                    // Only the first reported device id reaches onResult.
                                    runOnUiThread { onResult?.invoke(deviceIdList[0]) }
                                },
                                onFinish
                        )
                    } else {
                        // This runs per entry, so onFinish can fire more than once for one call.
                        runOnUiThread { onFinish?.invoke(FinishStates.NotSupported.state) }
                    }
                } else {
                    val fromController = iotManager.getController(compatKey.originNet)
                    // Only the first device id of the entry is passed on, and nothing is called if
                    // no controller exists for originNet.
                    fromController?.setOnOff(
                            deviceIdList[0].deviceId!!,
                            on,
                            param,
                            onResult = onResult,
                            onFinish = onFinish)
                }
            }
        }
    }
}
