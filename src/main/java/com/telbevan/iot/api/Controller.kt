package com.telbevan.iot.api

import android.os.Bundle
import com.telbevan.iot.api.bean.BatteryData

/**
 * Only the four setters must be implemented. The default sendData does nothing and never calls
 * onFinish, so a caller waiting on onFinish gets no callback unless it is overridden.
 */
interface Controller {

    /**
     * 透传
     */
    fun sendData(
        data: Bundle,
        onFinish: ((Int) -> Unit)? = null
    ){

    }

    /**
     * 设备开关
     *
     * @param on 是否打开
     * @param param [OnOffParam] 开关控制参数
     * @param onFinish [FinishStates]
     */
    fun setOnOff(
        deviceId: String,
        on: Boolean,
        param: OnOffParam? = null,
        onResult: ((String) -> Unit)? = null,
        onFinish: ((Int) -> Unit)? = null
    )

    /**
     * 设置色温
     *
     * @param param [CommonParam] 参数
     * @param onFinish [FinishStates]
     */
    fun setColorTemperature(
        deviceId: String,
        colorTemperature: Int,
        param: CommonParam? = null,
        onResult: ((String) -> Unit)? = null,
        onFinish: ((Int) -> Unit)? = null
    )

    /**
     * 设置亮度
     *
     * @param param [CommonParam] 参数
     * @param onFinish [FinishStates]
     */
    fun setBrightness(
        deviceId: String,
        brightness: Int,
        param: CommonParam? = null,
        onResult: ((String) -> Unit)? = null,
        onFinish: ((Int) -> Unit)? = null
    )

    /**
     * 设置彩色
     *
     * @param color 彩色值
     * @param param [ColorParam] 参数
     * @param onFinish [FinishStates]
     */
    fun setColor(deviceId: String, color: Int? = null, param: ColorParam? = null, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    /**
     * 查询电池数据
     */
    fun queryBatteryData(deviceId: String, extraParam: Map<String, Any?>, onResult: ((List<BatteryData>) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null){
        // The default reports NotSupported through onFinish and never calls onResult.
        onFinish?.invoke(FinishStates.NotSupported.state)
    }

    /**
     * 多元素控制
     *
     * @param extraParam Map<String, Any?>
     */
    fun multiElementControl(deviceId: String, extraParam: Map<String, Any?>, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null){
        // Same NotSupported default; extraParam is ignored.
        onFinish?.invoke(FinishStates.NotSupported.state)
    }

    /**
     * 设置警报
     *
     * @param param 参数
     */
    fun alarmOperate(deviceId: String, param: AlarmOpParam = AlarmOpParam(AlarmOperate.Add), onResult: ((AlarmOpCallback)->Unit)? = null, onFinish: ((Int) -> Unit)? = null){
        // Without a param the operation is AlarmOperate.Add; this default only reports
        // NotSupported.
        onFinish?.invoke(FinishStates.NotSupported.state)
    }

    /**
     * 获取警报
     */
    fun alarmGet(deviceId: String, param: AlarmGetParam = AlarmGetParam(AlarmGet.All), onResult: ((AlarmGetCallback)->Unit)? = null, onFinish: ((Int) -> Unit)? = null){
        // Without a param it asks for AlarmGet.All; this default only reports NotSupported.
        onFinish?.invoke(FinishStates.NotSupported.state)
    }
}
