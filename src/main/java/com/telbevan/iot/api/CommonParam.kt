/*
 * Holds a mode, defaulting to ABS, that build can read from a map.
 */
package com.telbevan.iot.api

data class CommonParam(var mode: CommonMode = CommonMode.ABS) : Param<CommonParam> {
    /**
     * An absent key keeps the current mode; a non-string or unrecognised value is caught and
     * yields null.
     */
    override fun build(map: Map<String, Any?>?): CommonParam? {
        if (map == null) {
            return null
        }
        try {
            if (map.containsKey("mode")) {
                this.mode = CommonMode.valueOf(map["mode"] as String)
            }
            return this
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
