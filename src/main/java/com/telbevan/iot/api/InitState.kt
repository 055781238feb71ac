package com.telbevan.iot.api

/**
 * Reported through onInitState once init has run.
 */
enum class InitState {
    Initialized
}
