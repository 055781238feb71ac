/*
 * Builds a task that sets one RGB colour on the listed devices through a single ColorAbsolute
 * command, with routing key, callbacks and timeout passed on to CommonControlTask. The list method
 * returns empty, so the command is given only through the single bean.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.ColorParam
import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.bean.ColorBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.ParamsBean

class SetColorTask(
    routingKey: String,
    val deviceIdList: List<String>,
    /**
     * RGB颜色值
     */
    val color: Int,
    /**
     * param 额外参数
     */
    val param: ColorParam? = null,
    onResult: ((List<String>) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = null
) : CommonControlTask(routingKey, onResult, onFinish, timeoutMillis) {

    /**
     * Returns the constructor list as is, including an empty list or duplicate ids.
     */
    override fun getDeviceIds(): List<String> {
        return deviceIdList
    }

    override fun getExecutionListBeanList(): List<ExecutionListBean> {


        return emptyList()
    }

    /**
     * Only spectrumRGB is given to ColorBean, e.g. color 0x00FF00 gives spectrumRGB = 0x00FF00; temperature is not
     * passed.
     */
    override fun getExecutionListBean(): ExecutionListBean? {
        // A new bean is made on each call, and its command and params are set after construction.
        var executionListBean = ExecutionListBean()
        executionListBean.command = Commands.ColorAbsolute.name
        executionListBean.params = ParamsBean(
            color = ColorBean(spectrumRGB = color)
        )

        return executionListBean
    }


}
