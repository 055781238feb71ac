/*
 * Reports an alarm operation and its result, with optional alarm data.
 */
package com.telbevan.iot.api

data class AlarmOpCallback(
    var op: AlarmOperate,
    var result: Result,
    var alarmData: AlarmData? = null
)
