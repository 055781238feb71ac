package com.telbevan.iot.react

import com.facebook.react.bridge.Promise

import kotlin.jvm.internal.Ref

class ConnectWlanResolve(private val promiseShadow: Ref.ObjectRef<Promise?>) : () -> Unit {
    override fun invoke() {
        // If already settled, element is null and nothing is resolved.
        promiseShadow.element?.resolve(null)
        // Cleared so the promise is settled only once
        promiseShadow.element = null
    }
}
