/*
 * Maps ENABLE and DISABLE to the integer codes 1 and 0, and parses them from either the code or
 * the name.
 */
package com.telbevan.iot.api

enum class AlarmStatus(val status: Int) {
    ENABLE(1),
    DISABLE(0);

    companion object {
        fun fromStatus(status: Int): AlarmStatus {
            // Scans both entries in order, so an unknown code such as 5 returns ENABLE.
            for (item in values()) {
                if (item.status == status) {
                    return item
                }
            }
            return AlarmStatus.ENABLE
        }

        fun fromName(name: String): AlarmStatus {
            return try {
                // Only an exact name matches; a failure prints the error and returns ENABLE.
                AlarmStatus.valueOf(name)
            } catch (e: Exception) {
                e.printStackTrace()
                AlarmStatus.ENABLE
            }
        }
    }
}
