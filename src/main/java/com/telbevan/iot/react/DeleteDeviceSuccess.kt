package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.launch
import kotlinx.coroutines.experimental.withContext

/**
 * Runs on the callback thread and returns at once; a null promise silently drops the resolved
 * device ID.
 */
internal class DeleteDeviceSuccess(private val promise: Promise?) : (DeviceListBean) -> Unit {

    override fun invoke(bean: DeviceListBean) {
        launch {
            deleteDeviceCoroutine(bean)
        }
    }

    /**
     * Resolves on a CommonPool thread.
     */
    private suspend fun deleteDeviceCoroutine(bean: DeviceListBean) {
        withContext(CommonPool) {
            promise?.resolve(bean.deviceID)
        }
    }
}
