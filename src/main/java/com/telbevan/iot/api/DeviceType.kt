/*
 * Enumerates device categories, each with an integer main type, an optional Java type naming its
 * extended-subtype enum, and a flag marking virtual entries such as groups and scenes. The
 * companion's name lookup feeds the real/virtual checks.
 */
package com.telbevan.iot.api

import java.lang.reflect.Type

enum class DeviceType(val mainType: Int, val extType: Type? = null, val virtualDevice: Boolean = false) {
    ALL_DEVICE(0xFF, AllDeviceType::class.java, virtualDevice = true),
    SMART_LIGHT(-1),
    LIGHT(1, LightType::class.java),
    PLUG(2),
    SWITCH(3),
    CURTAIN(4),
    SENSOR(5, SensorType::class.java),
    FAN(6),
    PANEL(7, PanelType::class.java),
    REMOTE(8),
    GATEWAY(9, GatewayType::class.java),
    GROUP(-2, GroupType::class.java, true),
    SCENE(-3, SceneType::class.java, true),
    // Scenes of third-party apps (SIG mesh, Jellycom), named by extTypeParams.
    SCENE_EXT_SIGMESH(-4, SceneType::class.java, true),
    SCENE_EXT_JELLYCOM(-5, SceneType::class.java, true)
    ;

    companion object {
        /**
         * 通过名称获取设备类型
         */
        fun fromName(name: String?): DeviceType? {
            if (name == null) return null
            return try {
                // Matching ignores case, so "light" gives LIGHT, but a name with no entry falls
                // back to SMART_LIGHT after printing the stack trace, never to null.
                DeviceType.valueOf(name.uppercase())
            } catch (e: Exception) {
                e.printStackTrace()
                DeviceType.SMART_LIGHT
            }
        }

        fun isRealDeviceType(typeName: String?): Boolean {
            val type = fromName(typeName)
            // Because unknown names resolve to SMART_LIGHT, a name such as "lamp" counts as real;
            // only null returns false here.
            return type != null && !type.virtualDevice
        }

        fun isVirtualDeviceType(typeName: String?): Boolean {
            // This is plain negation, so null and every virtual entry both return true.
            return !isRealDeviceType(typeName)
        }
    }
}
