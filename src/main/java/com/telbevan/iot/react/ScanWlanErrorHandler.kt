package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import kotlin.jvm.internal.Ref

internal class ScanWlanErrorHandler(
        private val promiseShadow: Ref.ObjectRef<Promise?>
) : Function1<Int, Unit> {

    override fun invoke(code: Int) {
        // Rejects with the numeric code as a string; skipped once the reference is cleared.
        promiseShadow.element?.apply {
            reject(code.toString(), "")
        }
        // Clear the shared reference so the promise is settled only once
        promiseShadow.element = null
    }
}
