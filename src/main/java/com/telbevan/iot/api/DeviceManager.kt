/*
 * Contract for OTA checks over a list, reporting results, or an integer and optional message on
 * failure.
 */
package com.telbevan.iot.api

import com.telbevan.iot.api.https.bean.OtaCheckListBean
import com.telbevan.iot.api.https.bean.OtaCheckResultListBean

interface DeviceManager {

    fun checkOta(payloadList: List<OtaCheckListBean>, onSuccess: (List<OtaCheckResultListBean>) -> Unit, onFail: ((Int, String?) -> Unit)? = null)
}
