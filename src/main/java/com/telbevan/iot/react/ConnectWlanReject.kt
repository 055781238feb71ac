package com.telbevan.iot.react

import com.facebook.react.bridge.Promise

import kotlin.jvm.internal.Ref

class ConnectWlanReject(private val promiseShadow: Ref.ObjectRef<Promise?>) : (Int) -> Unit {
    override fun invoke(code: Int) {
        // Code 5 rejects with error code "5" and an empty message.
        promiseShadow.element?.reject(code.toString(), "")
        // Cleared so the promise is settled only once
        promiseShadow.element = null
    }
}
