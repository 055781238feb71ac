/*
 * Resolves the optional promise with the DeviceListBean converted to JSON by toJsonString.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.telbevan.iot.api.bean.DeviceListBean
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class RenameDeviceSuccessHandler(
        private val promise: Promise?
) : Function1<DeviceListBean, Unit> {

    override fun invoke(bean: DeviceListBean) {
        // The conversion runs in GlobalScope on the default dispatcher, so invoke returns before
        // the promise is resolved.
        GlobalScope.launch {
            val json = GlobalScope.async {
                toJsonString(bean)
            }.await()
            promise?.resolve(json)
        }
    }
}
