/*
 * Builds a task that sets a colour temperature on the listed devices, passing routing key,
 * callbacks and timeout on to CommonControlTask. Its one command comes from the single-bean
 * method, which builds a new bean on each call, while the list method returns empty.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.api.bean.ColorBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.ParamsBean

/**
 * Sends one ColorAbsolute command with a colour temperature. SetColorTask uses the same command
 * but sends spectrumRGB instead.
 */
class SetColorTemperatureTask(
    routingKey: String,
    val deviceIdList: List<String>,
    /**
     * 颜色温度
     */
    val temperature: Int,
    /**
     * param 额外参数
     */
    val param: CommonParam? = null,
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
        var executionListBean = ExecutionListBean()
        executionListBean.command = Commands.ColorAbsolute.name
        // Only temperature reaches ColorBean, so temperature 3000 gives color.temperature = 3000
        // with no spectrumRGB argument.
        executionListBean.params = ParamsBean(
            color = ColorBean(temperature = temperature)
        )
        return executionListBean
    }
}
