package com.telbevan.iot.api

/**
 * How a value is applied; ABS sets it as given.
 */
enum class CommonMode {
    ABS
}
