package com.telbevan.iot.ext.mqtt

data class MsgBean(var timestamp: Long, var routingKey: String, var msg: String) :
    Comparable<MsgBean> {
    override fun compareTo(other: MsgBean): Int {
        // Ordered by time; messages of the same time by routing key and text, so only an equal
        // message compares as 0 and can be found and removed.
        return compareValuesBy(this, other, { it.timestamp }, { it.routingKey }, { it.msg })
    }
}
