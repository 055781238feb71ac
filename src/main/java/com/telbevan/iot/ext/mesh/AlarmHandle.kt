/*
 * Converts between an Int of weekday flags and a list of WeekDays names; names that
 * WeekDays.fromName does not recognise add nothing.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.WeekDays

/**
 * 星期位转dayList
 */
fun toWeekDayList(weekDay: Int): List<String> {
    val weekDayList = arrayListOf<String>()
    val weekDayBin = intToBitArray(weekDay)
    val days = WeekDays.values()
    // Bit positions beyond the last WeekDays entry are ignored.
    weekDayBin.reversed().forEachIndexed { index, d ->
        if (index >= 0 && days.size > index && d == 1) {
            weekDayList.add(days[index].name)
        }
    }

    return weekDayList
}

fun toWeekDayFlag(weekDayList: List<String>): Int {
    var weekDay = 0x00
    weekDayList.forEach {
        WeekDays.fromName(it)?.flag?.let {flag -> weekDay = weekDay or flag }
    }
    return weekDay
}
