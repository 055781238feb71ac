package com.telbevan.iot.ext.mqtt

data class MsgBean(var timestamp: Long, var routingKey: String, var msg: String) :
    Comparable<MsgBean> {
    override fun compareTo(other: MsgBean): Int {
        // Never returns 0: equal timestamps rank this message after the other.
        return if ((timestamp - other.timestamp) >= 0) {
            1
        } else {
            -1
        }
    }
}
