/*
 * Lists the three alarm scene responses and parses them leniently from text.
 */
package com.telbevan.iot.api

enum class AlarmSceneResponse {
    ON,
    OFF,
    KEEP;

    companion object {
        fun fromName(name: String): AlarmSceneResponse {
            // Only an exact constant name matches; anything else prints the error and yields ON.
            return try {
                AlarmSceneResponse.valueOf(name)
            } catch (e: Exception) {
                e.printStackTrace()
                AlarmSceneResponse.ON
            }
        }
    }
}
