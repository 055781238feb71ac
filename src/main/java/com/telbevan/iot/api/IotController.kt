/*
 * Declares per-device control commands on top of the MCU-transparent and music-mode controller
 * interfaces. Each call takes a device id, an optional parameter object, and two optional
 * callbacks: onResult for a payload and onFinish for an integer status.
 */
package com.telbevan.iot.api

interface IotController : McuTransparentController, MusicModeController {

    fun setOnOff(deviceId: String, on: Boolean, param: OnOffParam? = null, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    fun setBrightness(deviceId: String, brightness: Int, param: CommonParam? = null, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    fun setColor(deviceId: String, color: Int, param: ColorParam? = null, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    fun setColorTemperature(deviceId: String, colorTemperature: Int, param: CommonParam? = null, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    /**
     * 报警闹钟设置
     *
     * @param deviceId  设备id
     */
    fun alarmOperate(
        deviceId: String,
        param: AlarmOpParam = AlarmOpParam(AlarmOperate.Add),//操作类型
        onResult: ((AlarmOpCallback) -> Unit)? = null,//操作结果
        onFinish: ((Int) -> Unit)? = null
    )

    /**
     * 报警闹钟查询
     *
     * 根据deviceId获取是否有闹钟
     * @param deviceId  设备id
     */
    fun alarmGet(
        deviceId: String,
        param: AlarmGetParam = AlarmGetParam(AlarmGet.All),
        onResult: ((AlarmGetCallback) -> Unit)? = null,
        onFinish: ((Int) -> Unit)? = null
    )

    //多路插座单独控制
    fun multiElementControl(deviceId: String, extraParam: Map<String, Any>, onResult: ((data:String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null) {
        // This default reports NotSupported (code 50) through onFinish and never calls onResult.
        // An implementer must override it to support control of individual elements.
        onFinish?.invoke(FinishStates.NotSupported.state)
    }
}
