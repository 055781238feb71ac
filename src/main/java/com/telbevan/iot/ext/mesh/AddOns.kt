/*
 * Groups integer codes for mesh device commands into nested objects, one per command family:
 * power, light adjustment, group management, alarms, status and user queries, music mode, special
 * lighting effects and gateway network setup. The objects hold only compile-time constants and no
 * state, so callers read values such as AddOns.Power.JUMP_ON directly. A value is unique only
 * within its own object. For example, 0x01 is ADD in GroupOps, AlarmOps and AlarmOpsLow4, and 0x10
 * is QUERY in both StatusQuery and UserAll, so a code has meaning only together with the family it
 * is sent for.
 */
package com.telbevan.iot.ext.mesh

/**
 * Most families use low hexadecimal values, while LightAdjustMusicMode uses 0xFA to 0xFF.
 * LightAdjustSpecial uses decimal values in bands of 1 to 3, 17 to 22, and 33 and 34, spread over
 * three inner objects that reuse the same numbers. In several objects the declaration order does
 * not follow numeric order; in GroupOps, for instance, DELETE_DEVICE_FROM_MULTI_GROUP is 0x02 and
 * ADD_DEVICE_TO_MULTI_GROUP is 0x03. Pick constants by name, not by position.
 */
object AddOns {

    /**
     * 电源Add-ons
     */
    object Power {
        /**
         * 渐亮
         */
        const val GRADUAL_ON = 0x01
        /**
         * 渐灭
         */
        const val GRADUAL_OFF = 0x00
        /**
         * 渐变切断
         */
        const val GRADUAL_SWITCH = 0x03
        /**
         * 跳亮
         */
        const val JUMP_ON = 0x04
        /**
         * 跳灭
         */
        const val JUMP_OFF = 0x05
        /**
         * 跳变切换
         */
        const val JUMP_SWITCH = 0x06
    }

    /**
     * 调光
     */
    object LightAdjust {
        /**
         * 所有（三原色 + 亮度 + 色温 + RGBCW）
         */
        const val ALL = 0x00
        /**
         * R
         */
        const val COLOR_RED = 0x01
        /**
         * G
         */
        const val COLOR_GREEN = 0x02
        /**
         * B
         */
        const val COLOR_BLUE = 0x03
        /**
         * RGB
         */
        const val RGB = 0x04
        /**
         * 亮度
         */
        const val BRIGHTNESS = 0x05
        /**
         * 色温
         */
        const val COLOR_TEMP = 0x06
        /**
         * 色温 + 亮度
         */
        const val COLOR_TEMP_AND_BRIGHTNESS = 0x07
        /**
         * 三原色 + 亮度
         */
        const val RGB_AND_BRIGHTNESS = 0x08
        /**
         * RGBCW
         */
        const val RGBCW = 0x09
    }

    /**
     * 设备复位
     */
    object ResetDevice {
        /**
         * 恢复出厂设置
         * 报平归零 + 恢复出厂设置
         */
        const val RESET = 0x01
    }

    /**
     * 组管理
     */
    object GroupOps {
        /**
         * 删除RE记录组地址
         */
        const val DELETE = 0x00
        /**
         * 添加RE记录组地址
         */
        const val ADD = 0x01
        /**
         * 向MD发送的多组RE添加组地址
         */
        const val ADD_DEVICE_TO_MULTI_GROUP = 0x03
        /**
         * 向MD发送的多组RE删除组地址
         */
        const val DELETE_DEVICE_FROM_MULTI_GROUP = 0x02
        /**
         * 向MD发送，添加RE到遥控组,可以是几个组号
         */
        const val ADD_DEVICE_TO_REMOTE_GROUP = 0x11
        /**
         * 从遥控组删除RE,可以是几个组号
         */
        const val DELETE_DEVICE_FROM_REMOTE_GROUP = 0x12
        /**
         * RE删除所有MD设备
         */
        const val DELETE_ALL_DEVICE_FROM_GROUP = 0x06
        /**
         * RE删除所有遥控组
         */
        const val DELETE_ALL_GROUP_FROM_REMOTE = 0x08
    }

    /**
     * 组地址查询
     */
    object GroupIdQuery {
        /**
         * 默认查一组
         */
        const val FIRST_4 = 0x02
        /**
         * 查4组
         */
        const val LAST_4 = 0x03
        /**
         * 查8组
         */
        const val ALL_8 = 0x01
    }

    /**
     * 闹钟操作
     */
    object AlarmOps {
        /**
         * 删除
         */
        const val DELETE = 0x02
        /**
         * 添加
         */
        const val ADD = 0x01
        /**
         * 更新闹钟
         */
        const val UPDATE = 0x03
        /**
         * 闹钟关闭
         */
        const val TURN_OFF = 0x05
        /**
         * 闹钟打开
         */
        const val TURN_ON = 0x04
    }

    /**
     * 闹钟操作 - 低4位
     */
    object AlarmOpsLow4 {
        /**
         * 删除
         */
        const val DELETE = 0x02
        /**
         * 添加
         */
        const val ADD = 0x01
        /**
         * 更新闹钟
         */
        const val UPDATE = 0x03
        /**
         * 闹钟关闭
         */
        const val DISABLE = 0x05
        /**
         * 闹钟打开
         */
        const val ENABLE = 0x04
    }

    /**
     * 状态查询
     */
    object  StatusQuery{
        /**
         * 状态查询
         */
        const val QUERY = 0x10
    }

    /**
     * 用户查询
     */
    object UserAll {
        /**
         * 查询当前正常连接网络的用户表中，所有用户的类型
         */
        const val QUERY = 0x10
    }

    /**
     * 群组闹钟查询
     */
    object GroupAlarmQuery {
        /**
         * 查询群组闹钟
         */
        const val QUERY = 0x01
    }

    /**
     * 音乐模式
     */
    object LightAdjustMusicMode {
        /**
         * 进入灯光调节音乐模式
         */
        const val ENTER = 0xFE
        /**
         * 透传数据模式
         */
        const val TRANSPARENT_DATA_MODE = 0xFC
        /**
         * 透传节拍点模式
         */
        const val TRANSPARENT_BEAT_MODE = 0xFB
        /**
         * 普通模式
         */
        const val NORMAL_MODE = 0xFA
        /**
         * 退出灯光调节音乐模式
         */
        const val EXIT = 0xFF
    }

    /**
     * 灯光调节特殊指令
     */
    object LightAdjustSpecial {
        /**
         * 模式
         */
        object Mode {
            /**
             * 颜色模式
             */
            const val COLORS = 1
            /**
             * 亮度模式
             */
            const val BRIGHTNESS = 2
            /**
             * 色温模式
             */
            const val COLOR_TEMP = 3
            /**
             * 三色模式
             */
            const val TRIPLE_COLORS = 17
            /**
             * 双色模式
             */
            const val DOUBLE_COLORS = 18
        }

        /**
         * 切换模式
         */
        object Transition {
            /**
             * 渐变
             */
            const val GRADUAL = 1
            /**
             * 跳变
             */
            const val JUMP = 2
            /**
             * 切变
             */
            const val SWITCH = 3
            /**
             * 递加切换
             */
            const val INCREASE = 17
            /**
             * 递减切换
             */
            const val DECREASE = 18
        }

        /**
         * 特殊模式
         */
        object SpecialMode {
            /**
             * 烛光
             */
            const val CANDLE_LIGHT = 33
            /**
             * 呼吸灯
             */
            const val BREATH_LIGHT = 34
            /**
             * 自定义三色渐变
             */
            const val CUSTOM_TRIPLE_COLORS_GRADUAL = 19
            /**
             * 自定义三色跳变
             */
            const val CUSTOM_TRIPLE_COLORS_JUMP = 20
            /**
             * 自定义双色渐变
             */
            const val CUSTOM_DOUBLE_COLORS_GRADUAL = 21
            /**
             * 自定义双色跳变
             */
            const val CUSTOM_DOUBLE_COLORS_JUMP = 22
        }

    }

    /**
     * 远程配网
     */
    object GatewayCfg {
        /**
         * 开始扫描网络flag
         */
        const val SCAN_WLAN = 0x01
        /**
         * 发送网络flag
         */
        const val SEND_WLAN = 0x02
        /**
         * 连接网络flag
         */
        const val CONNECT_WLAN = 0x03
    }
}
