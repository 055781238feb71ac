/*
 * Declares the OTA check request, which takes a list of OtaCheckListBean and answers through the
 * next or error callback.
 */
package com.telbevan.iot.https.module

import com.telbevan.iot.api.https.bean.OtaCheckListBean
import com.telbevan.iot.api.https.bean.ResponseBean

interface DeviceModule : BaseModule {

//  ota
    fun checkOta(
        payloadList: List<OtaCheckListBean>,
        next: (response: ResponseBean) -> Unit,
        error: (throwable: Throwable) -> Unit
    )

}
