package com.telbevan.iot.ext.mqtt

internal class RetryAddToRemoveCallback(private val toRemoveList: ArrayList<MsgBean>, private val msg: MsgBean) : Function0<Unit> {
    override fun invoke() {
        // ArrayList keeps duplicates, so invoking this twice queues msg twice.
        toRemoveList.add(msg)
    }
}
