/*
 * Builds a task that switches lights on, sets a colour temperature and then sets brightness on the
 * listed devices. Unlike the single-command tasks, it returns three commands as one ordered list
 * and no single bean, and passes routing key, callbacks and timeout on to CommonControlTask.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.bean.ColorBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.ParamsBean

class SetCTAndBrightnessTask(
    routingKey: String,
    val deviceIdList: List<String>,
    val temperature: Int,
    /**
     * 亮度
     */
    val brightness: Int,
    onResult: ((List<String>) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = null
) : CommonControlTask(routingKey, onResult, onFinish, timeoutMillis) {

    override fun getDeviceIds(): List<String> {

        return deviceIdList
    }


    /**
     * listOf keeps this order: OnOff is at index 0, ColorAbsolute with temperature at 1 and
     * BrightnessAbsolute at 2, so temperature 4000 and brightness 50 land in items 1 and 2.
     */
    override fun getExecutionListBeanList(): List<ExecutionListBean> {

        // 开灯，设置色温，再设置亮度
        return listOf(
            ExecutionListBean(
                command = Commands.OnOff.name,
                params = ParamsBean(
                    on = true
                ),
            ),
            ExecutionListBean(
                command = Commands.ColorAbsolute.name,
                params = ParamsBean(
                    color = ColorBean(
                        temperature = temperature
                    )
                )
            ),
            ExecutionListBean(
                command = Commands.BrightnessAbsolute.name,
                params = ParamsBean(brightness = brightness)
            )
        )
    }

    override fun getExecutionListBean(): ExecutionListBean? {

        return null
    }


}
