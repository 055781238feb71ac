/*
 * Carries an alarm query's result, with an optional id list and alarm data.
 */
package com.telbevan.iot.api

data class AlarmGetCallback(
    var getBy: AlarmGet? = AlarmGet.All,
    var result: Result,
    var idList: List<Int>? = null,
    var alarmData: AlarmData? = null
)
