/*
 * Builds a task that switches lights on, then sets an RGB colour and then a brightness on the
 * listed devices. The three commands come back as one ordered list, built fresh on each call,
 * while the single-bean method returns null. Routing key, callbacks and timeout go to
 * CommonControlTask unchanged. It matches SetCTAndBrightnessTask except for the colour field it
 * fills in.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.bean.ColorBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.ParamsBean

class SetColorAndBrightnessTask(
    routingKey: String,
    val deviceIdList: List<String>,
    /**
     * RGB颜色值
     */
    val color: Int,
    /**
     * 亮度
     */
    val brightness: Int,
    onResult: ((List<String>) -> Unit)? = null,
    onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = null
) : CommonControlTask(routingKey, onResult, onFinish, timeoutMillis) {

    /**
     * Hands back the constructor list itself, so an empty list or duplicate ids pass through as
     * given.
     */
    override fun getDeviceIds(): List<String> {

        return deviceIdList
    }


    /**
     * Switch-on stays first, ahead of colour and brightness. Colour goes in as spectrumRGB unchanged, e.g.
     * 0xFF0000 gives spectrumRGB = 0xFF0000.
     */
    override fun getExecutionListBeanList(): List<ExecutionListBean> {

        // 开灯，设置颜色，再设置亮度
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
                        spectrumRGB = color
                    )
                )
            ),
            ExecutionListBean(
                command = Commands.BrightnessAbsolute.name,
                params = ParamsBean(brightness = brightness)
            )
        )
    }

    /**
     * Null here, since this task gives its commands only through the list form.
     */
    override fun getExecutionListBean(): ExecutionListBean? {

        return null
    }


}
