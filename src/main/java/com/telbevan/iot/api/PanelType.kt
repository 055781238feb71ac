package com.telbevan.iot.api

/**
 * Extension types of panels.
 */
enum class PanelType
