/*
 * Maps a product id such as DeviceInfo.productUUID to a device kind and to the trait names each
 * kind supports. An unmatched id falls back to SMART_LIGHT, which has no traits.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.DeviceType

enum class OriginType(var deviceType: DeviceType, var productType: Int) {
    SMART_LIGHT(DeviceType.SMART_LIGHT, 0), DIM(DeviceType.LIGHT, 1),

    CCT(DeviceType.LIGHT, 2), RGBW(DeviceType.LIGHT, 3), RGBCW(DeviceType.LIGHT, 4), CLC(DeviceType.LIGHT, 6), CLD(DeviceType.LIGHT, 7), RGB(DeviceType.LIGHT, 8),

    REMOTE(DeviceType.REMOTE, 32), GATEWAY(DeviceType.GATEWAY, 33), SWITCH(DeviceType.SWITCH, 48), PLUG(DeviceType.PLUG, 49),

    DIMMER(DeviceType.LIGHT, 50),

    SENSOR_PIR(DeviceType.SENSOR, 51), SENSOR_LIGHT(DeviceType.SENSOR, 52);


    companion object {

        /**
         * Only the low byte of productId is compared, so 0x0132 gives 50, which is DIMMER. An id
         * of 5, used by no entry, gives SMART_LIGHT. The productType values are distinct, so at
         * most one entry can match.
         */
        fun fromProductId(productId: Int): OriginType {
            for (type in values()) {
                if (type.productType == productId and 0xff) {
                    return type
                }
            }
            return SMART_LIGHT
        }

        fun traitsFromProductId(productId: Int): List<String> {
            return traitsFromType(fromProductId(productId))
        }

        /**
         * The when covers every entry, so a new enum entry will not compile until it is given a
         * list here.
         */
        fun traitsFromType(type: OriginType): List<String> {
            return when (type) {
                SMART_LIGHT -> listOf()
                DIM -> listOf("OnOff", "Brightness")
                CCT -> listOf("OnOff", "Brightness", "ColorTemperature")
                RGBW, RGBCW -> listOf("OnOff", "Brightness", "ColorSpectrum", "ColorTemperature")
                CLC -> listOf()
                CLD -> listOf()
                RGB -> listOf("OnOff", "Brightness", "ColorSpectrum")
                REMOTE -> listOf()
                GATEWAY -> listOf()
                SWITCH -> listOf("OnOff")
                PLUG -> listOf("OnOff")
                DIMMER -> listOf("OnOff", "Brightness")
                SENSOR_PIR -> listOf()
                SENSOR_LIGHT -> listOf()
            }
        }
    }
}
