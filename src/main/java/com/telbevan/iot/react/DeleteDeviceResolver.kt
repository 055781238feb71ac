/*
 * Resolves an optional React promise with the device bean serialized by toJsonString.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.telbevan.iot.api.bean.DeviceListBean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class DeleteDeviceResolver(private val promise: Promise?, private val bean: DeviceListBean) {
    /**
     * Suspends until serialization finishes, and its CoroutineScope receiver means it can only be
     * called inside a scope.
     */
    suspend fun CoroutineScope.run() {
        val s = GlobalScope.async { toJsonString(bean) }.await()
        // When the promise is null, the string is still computed and then dropped.
        promise?.resolve(s)
    }
}
