/*
 * Resolves the held React promise with the received bean's device id, off the caller's thread.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DeleteDeviceSuccess(private val promise: Promise?) : (DeviceListBean) -> Unit {

    override fun invoke(bean: DeviceListBean) {
        // Returns at once; the promise settles later on the default dispatcher, and nothing
        // happens when it is null.
        GlobalScope.launch {
            deleteDeviceCoroutine(bean)
        }
    }

    private suspend fun deleteDeviceCoroutine(bean: DeviceListBean) {
        withContext(Dispatchers.Default) {
            promise?.resolve(bean.deviceId)
        }
    }
}
