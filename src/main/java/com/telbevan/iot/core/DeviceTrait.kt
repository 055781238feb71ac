/*
 * Defines compile-time string names for device traits, namely on/off, brightness, color
 * temperature and color spectrum, plus group and scene.
 */
package com.telbevan.iot.core

class DeviceTrait{
    companion object{
        const val ON_OFF            : String = "OnOff"
        const val BRIGHTNESS        : String = "Brightness"
        const val COLOR_TEMPERATURE : String = "ColorTemperature"
        const val COLOR_SPECTRUM    : String = "ColorSpectrum"

        const val GROUP             : String = "Group"
        const val SCENE             : String = "Scene"
    }
}
