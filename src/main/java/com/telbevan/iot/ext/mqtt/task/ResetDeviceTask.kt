/*
 * Builds a reset task for the listed devices, passing routing key, callbacks and timeout on to
 * CommonControlTask. It offers one bean whose command is Commands.Reset.name, with params left
 * unset, while its command list stays empty.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.bean.ExecutionListBean

class ResetDeviceTask (
    routingKey: String,
    val deviceIdList: List<String>,
    onResult: ((List<String>) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = null
) : CommonControlTask(routingKey, onResult, onFinish, timeoutMillis) {


    override fun getDeviceIds(): List<String> {

        return deviceIdList
    }


    override fun getExecutionListBeanList(): List<ExecutionListBean> {

        return emptyList()
    }

    override fun getExecutionListBean(): ExecutionListBean? {
        var executionListBean: ExecutionListBean? = null
        // If creating the bean throws, the stack trace is printed and null is returned instead of
        // a command.
        try {
            executionListBean = ExecutionListBean()
            executionListBean.command = Commands.Reset.name
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return executionListBean
    }
}
