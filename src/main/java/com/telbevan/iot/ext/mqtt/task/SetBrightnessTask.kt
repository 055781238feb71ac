/*
 * Builds a task that sets an absolute brightness on each listed device, passing routing key,
 * callbacks and timeout on to CommonControlTask. The command comes from the single-bean method,
 * which builds a new bean on each call, while the list method returns empty.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.ParamsBean

class SetBrightnessTask(
    routingKey: String,
    val deviceIdList: List<String>,
    /**
     * 亮度
     */
    val brightness: Int,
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
        executionListBean.command = Commands.BrightnessAbsolute.name
        // Only brightness is named in ParamsBean, so brightness 80 gives params with brightness =
        // 80 and no other argument set.
        executionListBean.params = ParamsBean(
            brightness = brightness
        )

        return executionListBean
    }
}
