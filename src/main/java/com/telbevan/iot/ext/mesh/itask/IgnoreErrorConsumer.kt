/*
 * Rx error consumer that discards every throwable it receives without acting.
 */
package com.telbevan.iot.ext.mesh.itask

import io.reactivex.functions.Consumer

internal object IgnoreErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {}
}
