/*
 * Lists the three alarm scene types and parses them leniently from text.
 */
package com.telbevan.iot.api

enum class AlarmSceneType {
    NORMAL,
    BUILDIN,
    SPECIAL;

    companion object {
        fun fromName(name: String): AlarmSceneType {
            return try {
                // An unmatched name, such as "normal" in lower case, prints the error and yields
                // NORMAL.
                AlarmSceneType.valueOf(name)
            } catch (e: Exception) {
                e.printStackTrace()
                AlarmSceneType.NORMAL
            }
        }
    }
}
