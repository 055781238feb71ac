/*
 * Immutable record of one consumption value, tagged with a day index and a time string.
 */
package com.telbevan.iot.api.bean

data class BatteryData(val dayIndex: Int, val time: String, val consumption: Double)
