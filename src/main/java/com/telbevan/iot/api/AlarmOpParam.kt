/*
 * Holds an alarm operation request, made of an operation, an optional index and optional alarm
 * data, and fills it in place from a loosely typed map via build.
 */
package com.telbevan.iot.api

data class AlarmOpParam(var op: AlarmOperate = AlarmOperate.Add,
                        var index: Int? = null,
                        var alarmData: AlarmData? = null) : Param<AlarmOpParam> {


    /**
     * Absent keys keep current values; a bad cast or unknown op name returns null, yet fields
     * already assigned stay changed.
     */
    override fun build(map: Map<String, *>?): AlarmOpParam? {
        if (map != null) {
            try {
                if (map.containsKey("op")) {
                    op = AlarmOperate.valueOf(map["op"] as String)
                }
                if (map.containsKey("index")) {
                    index = map["index"] as Int
                }
                if (map.containsKey("alarmData")) {
                    alarmData = map["alarmData"] as AlarmData
                }
                return this
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return null
    }
}
