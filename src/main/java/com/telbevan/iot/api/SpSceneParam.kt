/*
 * Fills this scene parameter in place from a string-keyed map: mode names become enum constants
 * and the integer codes are cast directly. Keys that are absent leave the current values as they
 * are, and a null map returns null.
 */
package com.telbevan.iot.api

data class SpSceneParam(
    var mode: SpSceneMode? = null,
    var modeInt: Int? = null,
    var subMode: SpSceneSubMode? = null,
    var subModeInt: Int? = null
) : Param<SpSceneParam> {
    override fun build(map: Map<String, *>?): SpSceneParam? {
        if (map == null) return null
        // A wrong type or unknown enum name makes the method return null, but any fields already
        // set before the failure keep their new values.
        try {
            if (map.containsKey("mode")) {
                mode = SpSceneMode.valueOf(map["mode"] as String)
            }

            if (map.containsKey("modeInt")) {
                modeInt = map["modeInt"] as Int
            }

            if (map.containsKey("subMode")) {
                subMode = SpSceneSubMode.valueOf(map["subMode"] as String)
            }

            if (map.containsKey("subModeInt")) {
                subModeInt = map["subModeInt"] as Int
            }

            return this
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
