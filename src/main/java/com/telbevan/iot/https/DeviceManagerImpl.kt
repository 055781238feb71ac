/*
 * Turns the device module's OTA check into success or failure callbacks for DeviceManager callers.
 * Only the first command in the response payload is examined, and its status picks the path.
 * SUCCESS with a non-empty result list goes to onSuccess; every other outcome, including request
 * errors, goes to the optional onFail with a FinishStates code.
 */
package com.telbevan.iot.https

import android.content.Context

import com.telbevan.iot.api.DeviceManager
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.https.bean.OtaCheckListBean
import com.telbevan.iot.api.https.bean.OtaCheckResultListBean
import com.telbevan.iot.https.module.DeviceModule
import com.telbevan.iot.https.module.impl.DeviceModuleImpl

class DeviceManagerImpl (context: Context) :DeviceManager {

    private val deviceModule: DeviceModule = DeviceModuleImpl(context)

    override fun checkOta(
        payloadList: List<OtaCheckListBean>,
        onSuccess: (result: List<OtaCheckResultListBean>) -> Unit,
        onFail: ((code: Int, msg: String?) -> Unit)?
    ) {
        deviceModule.checkOta(payloadList, {
            // A null payload or status falls to the else branch, where the missing errorCode
            // yields ServerError with "errorCode 未知".
            when (it.payload?.commands?.get(0)?.status) {
                "SUCCESS" -> {
                    if (it.payload?.commands?.get(0)?.otaCheckResultList == null
                        || it.payload?.commands?.get(0)?.otaCheckResultList!!.isEmpty()
                    ) {
                        onFail?.invoke(FinishStates.ServerError.state, "没有查询到数据")
                        // Returns from the module's callback lambda, so onSuccess is skipped after
                        // the empty-list failure.
                        return@checkOta
                    }
                    it.payload?.commands?.get(0)?.otaCheckResultList?.let { it1 -> onSuccess(it1) }
                }
                else -> {
                    it.payload?.commands?.get(0)?.errorCode?.let {
                        onFail?.invoke(FinishStates.fromName(it).state, null)
                    }
                    // Runs only when errorCode is null, so exactly one of the two failure calls
                    // fires.
                    it.payload?.commands?.get(0)?.errorCode ?: kotlin.run {
                        onFail?.invoke(
                            FinishStates.ServerError.state,
                            "errorCode 未知"
                        )
                    }
                }
            }
        }, {
            onFail?.invoke(FinishStates.Error.state, it.localizedMessage)
        })
    }
}
