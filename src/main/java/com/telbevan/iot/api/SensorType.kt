package com.telbevan.iot.api

/**
 * Extension types of sensors; extType is matched against the low part of a product id.
 */
enum class SensorType(val extType: Int)
