/*
 * Groups optional scene settings: hour2, minute2, respond, fade and last times, brightness, colour
 * temperature and rgb, each defaulting to null.
 */
package com.telbevan.iot.api

data class AlarmSceneParam(var hour2: Int? = null,
                           var minute2: Int? = null,
                           var respond: String? = null,
                           var fadeTime: Int? = null,
                           var lastTime: Int? = null,
                           var brightness: Int? = null,
                           var colorTemperature: Int? = null,
                           var rgb: Int? = null)
