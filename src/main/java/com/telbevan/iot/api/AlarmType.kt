/*
 * Maps the two alarm types DAY and WEEK to the integer codes 0 and 1, and parses them from either
 * form.
 */
package com.telbevan.iot.api

enum class AlarmType(val typeInt: Int) {
    DAY(0),
    WEEK(1);

    companion object {
        fun fromType(type: Int): AlarmType {
            // Any code other than 0 or 1, for example -1, falls back to DAY.
            for (item in values()) {
                if (item.typeInt == type) {
                    return item
                }
            }
            return AlarmType.DAY
        }

        fun fromName(name: String): AlarmType {
            // An unmatched name prints the error and yields DAY.
            return try {
                AlarmType.valueOf(name)
            } catch (e: Exception) {
                e.printStackTrace()
                AlarmType.DAY
            }
        }
    }
}
