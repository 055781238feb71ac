package com.telbevan.iot.api

/**
 * What an alarm does when it goes off.
 */
enum class AlarmAction {
    SCENE
}
