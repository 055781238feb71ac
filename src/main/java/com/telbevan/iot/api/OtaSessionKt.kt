/*
 * Defines the ten-minute session expiry, in milliseconds, used by OtaSession.
 */
@file:JvmName("OtaSessionKt")

package com.telbevan.iot.api

const val EXPIRED_TIME: Long = 10 * 60 * 1000
