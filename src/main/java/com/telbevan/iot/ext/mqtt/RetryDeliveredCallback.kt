package com.telbevan.iot.ext.mqtt

internal class RetryDeliveredCallback(private val retryList: MutableSet<MsgBean>, private val msg: MsgBean) : Function0<Unit> {
    override fun invoke() {
        // The resent msg was delivered, so it leaves the retry queue; a second call does nothing.
        retryList.remove(msg)
    }
}
