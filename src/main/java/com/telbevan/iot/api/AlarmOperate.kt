package com.telbevan.iot.api

/**
 * opInt is the operation code sent to the device and echoed in its answer.
 */
enum class AlarmOperate(val opInt: Int) {
    Add(1)
}
