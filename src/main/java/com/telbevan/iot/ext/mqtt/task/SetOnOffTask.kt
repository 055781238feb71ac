package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.OnOffParam
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.ParamsBean

/**
 * Sends one OnOff command to every device in deviceIdList; on = true switches on and false
 * switches off.
 */
class SetOnOffTask(
    routingKey: String,
    val deviceIdList: List<String>,
    /**
     * true 开
     * false 关
     */
    val on: Boolean,
    /**
     * param 额外参数
     */
    val param: OnOffParam? = null,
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

    /**
     * The flag goes into on as is. If building the command throws, the trace is printed and
     * null is returned.
     */
    override fun getExecutionListBean(): ExecutionListBean? {
        var executionListBean: ExecutionListBean? = null
        try {
            executionListBean = ExecutionListBean()
            executionListBean.command = Commands.OnOff.name
            executionListBean.params = ParamsBean(
                on = on
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return executionListBean
    }
}
