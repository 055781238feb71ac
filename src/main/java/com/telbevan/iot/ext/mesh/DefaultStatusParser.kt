/*
 * Decodes a device status array of at least eight ints into StatesBean: the online flag,
 * brightness, on state and an optional colour.
 */
package com.telbevan.iot.ext.mesh

import android.graphics.Color
import com.telbevan.iot.api.bean.ColorBean
import com.telbevan.iot.api.bean.StatesBean
import com.telbevan.iot.ext.mesh.api.StatusParser

class DefaultStatusParser() : StatusParser<StatesBean> {
    override fun parse(params: IntArray): StatesBean {
        val states = StatesBean()
        states.online = params[1] != 0
        states.brightness = params[2]
        // Brightness 0 means off.
        states.on = params[2] != 0
        states.activeFlags = 1


        val color = ColorBean()
        // All-zero RGB is treated as no colour.
        if (!(params[3] == 0 && params[4] == 0 && params[5] == 0)) {
            color.spectrumRGB = Color.rgb(params[3], params[4], params[5])
        }
        // A pair summing to 254 or more is read as a 0..255 level and scaled to a percentage, e.g.
        // 200 and 55 give 78. Otherwise a nonzero pair passes params[6] through unchanged.
        if (params[6] + params[7] >= 254) {
            color.temperature = ((params[6]/255.0f)*100).toInt()
        } else {
            if (!(params[6] == 0 && params[7] == 0)) {
                color.temperature = params[6]
            }
        }
        // Colour is attached only when RGB or temperature was found; otherwise states.color is
        // left as StatesBean sets it.
        if (null != color.spectrumRGB || null != color.temperature) {
            states.color = color
        }

        return states
    }


}
