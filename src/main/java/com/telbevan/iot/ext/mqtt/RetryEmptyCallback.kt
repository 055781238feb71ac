/*
 * A zero-argument callback that does nothing when invoked.
 */
package com.telbevan.iot.ext.mqtt

/**
 * 占位
 */
internal object RetryEmptyCallback : Function0<Unit> {
    override fun invoke() {}
}
