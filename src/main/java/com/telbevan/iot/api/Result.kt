package com.telbevan.iot.api

/**
 * Outcome of an alarm operation or query.
 */
enum class Result {
    SUCCESS,
    FAIL
}
