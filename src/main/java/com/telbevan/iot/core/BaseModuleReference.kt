package com.telbevan.iot.core

import com.telbevan.iot.https.module.BaseModule
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class BaseModuleReference(impl: IotManagerImpl) :
    MutablePropertyReference0(impl) {
    override fun get(): Any? {
        return (this.receiver as IotManagerImpl).baseModule
    }

    /**
     * The cast accepts null but throws ClassCastException for a value that is not a BaseModule.
     */
    override fun set(value: Any?) {
        (this.receiver as IotManagerImpl).baseModule = value as BaseModule?
    }

    override val name: String
        get() = "baseModule"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(
            IotManagerImpl::class.java
        )
    }

    override fun getSignature(): String {
        // JVM descriptor of the baseModule getter; it must stay in step with the property's name
        // and type.
        return "getBaseModule()Lcom/telbevan/iot/https/module/BaseModule;"
    }
}
