/*
 * Builds an OTA check request and sends it through a lazily created DeviceApiService. checkOta
 * stamps each entry with a random sessionId, wraps the list in a payload under intent CHECK and
 * adds a fresh requestId. It then runs the call on the IO scheduler and hands the result or error
 * to the caller's callbacks on the Android main thread.
 */
package com.telbevan.iot.https.module.impl

import android.content.Context
import com.telbevan.iot.api.https.bean.InputListBean
import com.telbevan.iot.api.https.bean.OtaCheckListBean
import com.telbevan.iot.api.https.bean.ReqPayloadBean
import com.telbevan.iot.api.https.bean.RequestBean
import com.telbevan.iot.api.https.bean.ResponseBean
import com.telbevan.iot.https.api.BuildApi
import com.telbevan.iot.https.api.DeviceApiService
import com.telbevan.iot.https.module.DeviceModule
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.UUID

open class DeviceModuleImpl(context: Context) : BaseModuleImpl(context),DeviceModule {
    /**
     * Built on the first checkOta call and reused by later ones.
     */
    private val deviceApiService: DeviceApiService by lazy {
        BuildApi.buildDeviceApiService(context, false)
    }

    override fun checkOta(payloadList: List<OtaCheckListBean>, next: (ResponseBean) -> Unit, error: (Throwable) -> Unit) {
        // Mutates the caller's beans in place, and each entry gets its own id; an empty list still
        // sends a request with an empty payload.
        payloadList.forEach {
            it.sessionId = UUID.randomUUID().toString()
        }
        val reqPayload = ReqPayloadBean(
            payloadList = payloadList
        )
        val inputList = InputListBean(intent = "CHECK", payload = reqPayload)
        // requestId is generated fresh per call and is independent of the per-entry sessionIds.
        val bodyData = RequestBean(requestId = UUID.randomUUID().toString(), inputs = mutableListOf(inputList))

        deviceApiService.checkOta(body = bodyData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = error,
                        onNext = next
                )
    }
}
