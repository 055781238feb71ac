/*
 * Holds an optional name paired with an optional integer value.
 */
package com.telbevan.iot.api

data class AlarmSceneParamValue(
    val name: String? = null,
    val value: Int? = null
)
