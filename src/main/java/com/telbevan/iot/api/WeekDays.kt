/*
 * Gives each weekday its own bit, so several days can be combined into one integer mask.
 */
package com.telbevan.iot.api

enum class WeekDays(val flag: Int) {
    MON(flag = 1 shl 0),
    TUE(flag = 1 shl 1),
    WED(flag = 1 shl 2),
    THU(flag = 1 shl 3),
    FRI(flag = 1 shl 4),
    SAT(flag = 1 shl 5),
    SUN(flag = 1 shl 6);

    companion object {
        /**
         * Only an exact single flag matches, so a combined mask such as 3 (MON and TUE) returns
         * null.
         */
        fun fromFlag(flag: Int): WeekDays? {
            WeekDays.values().forEach {
                if (it.flag == flag) return it
            }
            return null
        }

        /**
         * An unknown name prints a stack trace and returns null instead of throwing.
         */
        fun fromName(name: String): WeekDays? {
            try {
                return WeekDays.valueOf(name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}
