/*
 * Builds a task that sends the StartOta command to the listed devices, passing routing key,
 * callbacks and timeout on to CommonControlTask. It offers one StartOta bean with params left
 * unset and an empty command list.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.bean.ExecutionListBean

class StartRemoteOtaTask(
    routingKey: String,
    val deviceIdList: List<String>,
    /**
     * 任务参数
     */
    val extParam: Map<String, Any>? = null,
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
            executionListBean.command = Commands.StartOta.name
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return executionListBean
    }
}
