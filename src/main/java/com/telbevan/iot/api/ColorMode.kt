package com.telbevan.iot.api

/**
 * modeInt is the mode byte a colour command starts with.
 */
enum class ColorMode(val modeInt: Int) {
    RGB(0x04)
}
