/*
 * Counts the days between two dates, lists each day as yyyy-MM-dd text, and formats timestamps.
 * The calendars keep the current time of day and the default time zone, and a month below 1 is
 * treated as January.
 */
package com.telbevan.iot.ext.mesh

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

fun getTimeDistance(
    sYear: Int,
    sMonth: Int,
    sDay: Int,
    eYear: Int,
    eMonth: Int,
    eDay: Int
): Int {
    val startDate = Calendar.getInstance()
    startDate[sYear, if (sMonth - 1 < 0) 0 else sMonth - 1] = sDay
    val endDate = Calendar.getInstance()
    endDate[eYear, if (eMonth - 1 < 0) 0 else eMonth - 1] = eDay
    val distance = endDate.time.time - startDate.time.time
    // The division truncates, so a span slightly short of whole days loses a day. Moving endDate
    // back by that count plus one and landing on start's day of month restores it. For example,
    // day 1 to day 5 measured 3.96 days apart gives 3, endDate moves back to day 1, and the count
    // becomes 4.
    var day = (distance / (24 * 60 * 60 * 1000)).toInt()
    endDate.add(Calendar.DAY_OF_MONTH, -day)
    endDate.add(Calendar.DAY_OF_MONTH, -1)
    if (startDate[Calendar.DAY_OF_MONTH] == endDate[Calendar.DAY_OF_MONTH]) {
        day += 1
    } else {
        day += 0
    }

    return day
}

fun getTimeDistanceDayList(
    sYear: Int,
    sMonth: Int,
    sDay: Int,
    eYear: Int,
    eMonth: Int,
    eDay: Int
): List<String> {
    val startDate = Calendar.getInstance()
    startDate[sYear, if (sMonth - 1 < 0) 0 else sMonth - 1] = sDay
    val endDate = Calendar.getInstance()
    endDate[eYear, if (eMonth - 1 < 0) 0 else eMonth - 1] = eDay
    val distance = endDate.time.time - startDate.time.time
    var day = (distance / (24L * 60 * 60 * 1000)).toInt()
    endDate.add(Calendar.DAY_OF_MONTH, -day)
    endDate.add(Calendar.DAY_OF_MONTH, -1)
    return if (startDate[Calendar.DAY_OF_MONTH] == endDate[Calendar.DAY_OF_MONTH]) {
        day += 1
        ArrayList<String>().apply {
            // The range is inclusive, so day 1 to day 5 yields five strings.
            for (i in 0..day) {
                add(formatTime((startDate.timeInMillis + i * 24L * 60 * 60 * 1000), "yyyy-MM-dd"))
            }
        }
    } else {
        (0..day).map { formatTime((startDate.timeInMillis + it * 24L * 60 * 60 * 1000), "yyyy-MM-dd") }
    }
}

/**
 * 格式化时间
 * @param time 时间戳（毫秒）
 * @param formatStr 格式化格式
 */
fun formatTime(time: Long, formatStr: String): String {
    val formatter = SimpleDateFormat(formatStr, Locale.ENGLISH)
    val date = Date(time)
    return formatter.format(date)
}
