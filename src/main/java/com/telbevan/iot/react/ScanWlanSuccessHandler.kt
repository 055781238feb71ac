package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.telbevan.iot.api.bean.WlanBean
import kotlin.jvm.internal.Ref

internal class ScanWlanSuccessHandler(
        private val promiseShadow: Ref.ObjectRef<Promise?>
) : Function1<List<WlanBean>, Unit> {

    override fun invoke(list: List<WlanBean>) {
        // A cleared reference means the promise was already settled, so later callbacks resolve
        // nothing.
        promiseShadow.element?.apply {
            resolve(toWritableStringArray(list))
        }
        // Clear the shared reference so the promise is settled only once
        promiseShadow.element = null
    }

}
