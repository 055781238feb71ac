/*
 * Maps an ActionListener's success and failure to optional no-argument callbacks, discarding the
 * token map and failure reason.
 */
package com.telbevan.iot.ext.mqtt

/**
 * 发送回调
 */
class SendCallback(private val onSuccess: (() -> Unit)?, private val onFail: (() -> Unit)?) : ActionListener {
    override fun onSuccess(mqttTokenMap: Map<String, Any>?) {
        onSuccess?.invoke()
    }

    override fun onFailure(mqttTokenMap: Map<String, Any>?, reason: Throwable?) {
        onFail?.invoke()
    }
}
