package com.telbevan.iot.api

/**
 * Which alarms a query asks for: all of them, the one at an index, or by id.
 */
enum class AlarmGet {
    All,
    Single,
    Id
}
