package com.telbevan.iot.api

/**
 * 群组的扩展类型
 */

/**
 * 灯光群组的扩展类型
 *
 * 扩展类型

 * 1 -- 普通群组
 * 2 -- 遥控器群组

 */
enum class GroupType(val extType: Int) {

    /**
     * ALL_GROUP uses 0xFF, the same value DeviceType.ALL_DEVICE uses as its main type.
     */
    ALL_GROUP(0xFF),
    NORMAL(1),
    REMOTE(2),

}
