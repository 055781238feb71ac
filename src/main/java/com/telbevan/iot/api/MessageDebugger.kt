package com.telbevan.iot.api

/**
 * A manager whose raw traffic can be watched: both listeners receive a topic and a message.
 */
interface MessageDebugger {
    var debugEnabled: Boolean

    fun setOnMessageListener(onSend: ((String, String) -> Unit)?, onReceive: ((String, String) -> Unit)?)
}
