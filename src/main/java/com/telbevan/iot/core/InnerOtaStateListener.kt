/*
 * Bridges an OTA state callback to IotOtaHandlerImpl.onInnerOtaState, adding the bound network
 * flag and the manager's OTA handler to each device state, progress and extra-data update.
 */
package com.telbevan.iot.core

import android.content.Context
import com.telbevan.iot.api.Manager
import com.telbevan.iot.api.NetFlag

internal class InnerOtaStateListener(private val netFlag: NetFlag, private val manager: Manager, private val handler: IotOtaHandlerImpl, private val context: Context) : (String, Int, Int?, Map<String, Any>?) -> Unit {
    override fun invoke(deviceId: String, otaState: Int, progress: Int?, extData: Map<String, Any>?) {
        // manager.otaHandler is read at each callback, not once at construction.
        handler.onInnerOtaState(netFlag, manager.otaHandler, deviceId, otaState, progress, extData)
    }
}
