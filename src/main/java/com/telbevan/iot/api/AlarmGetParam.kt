/*
 * Alarm query parameters, filled in place from a string-keyed map by build.
 */
package com.telbevan.iot.api

data class AlarmGetParam(
    var getBy: AlarmGet = AlarmGet.All,
    var index: Int? = null
) : Param<AlarmGetParam> {
    override fun build(map: Map<String, *>?): AlarmGetParam? {
        if (map == null) return null
        // A bad cast or unknown getBy name is printed and yields null; fields already set stay
        // changed.
        try {
            if (map.containsKey("getBy")) getBy = AlarmGet.valueOf(map["getBy"] as String)
            if (map.containsKey("index")) index = map["index"] as Int
            return this
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
