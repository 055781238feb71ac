/*
 * Holds a colour setting made of a mode, hue, saturation, lightness, an auto-transform flag, a
 * transition time and a delay. The build method fills this setting in place from a loosely typed
 * map and returns either the object itself or null.
 */
package com.telbevan.iot.api

data class ColorParam(
    var mode: ColorMode = ColorMode.RGB,
    // 色相
    var hue: Int = 0,
    // 饱和度
    var saturation: Int = 0,
    // 亮度
    var lightness: Int = 0,
    var autoTransformEnable: Boolean = true,
    // 渐变时间
    var transitionTime: Int = 0,
    // 延时
    var delay: Int = 0
) : Param<ColorParam> {

    /**
     * Reads the mode, hue, saturation, lightness and autoTransformEnable keys. Only keys that are
     * present overwrite fields. A null or wrongly typed value throws and yields null, but fields
     * assigned before it stay changed.
     */
    override fun build(map: Map<String, Any?>?): ColorParam? {
        if (map == null) {
            return null
        }
        try {
            if (map.containsKey("mode")) {
                this.mode = ColorMode.valueOf(map["mode"] as String)
            }
            if (map.containsKey("hue")) {
                // Any Number is accepted and truncated, so 12.7 becomes 12.
                this.hue = (map["hue"] as Number).toInt()
            }
            if (map.containsKey("saturation")) {
                this.saturation = (map["saturation"] as Number).toInt()
            }
            if (map.containsKey("lightness")) {
                this.lightness = (map["lightness"] as Number).toInt()
            }
            if (map.containsKey("autoTransformEnable")) {
                this.autoTransformEnable = map["autoTransformEnable"] as Boolean
            }
            return this
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
