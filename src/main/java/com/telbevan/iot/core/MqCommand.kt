package com.telbevan.iot.core

/**
 * DELETE, REFRESH and SYNC are upper case and equal the MqIntent constants of the same names; the
 * rest are PascalCase.
 */
class MqCommand {
    companion object {
        // On 控制开关 OnOff
        const val ON_OFF = "OnOff"
        // 设备复位
        const val RESET = "Reset"
        // 亮度
        const val BRIGHTNESS = "Brightness"
        // 色温
        const val COLOR_TEMPERATURE = "ColorTemperature"
        // 彩光
        const val COLOR_SPECTRUM = "ColorSpectrum"
        // 创建案例
        const val ADD_GROUP = "AddGroup"
        // 删除案例
        const val REMOVE_GROUP = "RemoveGroup"

        // 删除
        const val DELETE = "DELETE"
        // 刷新
        const val REFRESH = "REFRESH"
        // 同步数据
        const val SYNC = "SYNC"
    }
}
