/*
 * Describes a scene value as an optional name and an optional integer.
 */
package com.telbevan.iot.api

data class AlarmSceneValueDescriptor(
    val name: String? = null,
    val value: Int? = null
)
