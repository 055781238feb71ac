/*
 * Passes each incoming message's raw payload bytes and topic to MqttManager on a background
 * thread.
 */
package com.telbevan.iot.ext.mqtt

import com.telbevan.iot.library.log.logd
import org.jetbrains.anko.doAsync

internal class MqttInitMessageCallback(private val manager: MqttManager) : Function2<String?, Map<String, Any>?, Unit> {
    override fun invoke(topic: String?, map: Map<String, Any>?) {
        manager.doAsync {
            // A null map is ignored and nothing is handled.
            map?.let {
                try {
                    // A missing or non-ByteArray payload throws here; the catch logs it and drops
                    // the message.
                    val msg = it["payload"] as ByteArray
                    manager.handleMessage(topic.toString(), msg)
                } catch (e: Exception) {
                    logd(manager.TAG, "addConsumeListener e:$e")
                    e.printStackTrace()
                }
            }
        }
    }
}
