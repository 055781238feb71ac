package com.telbevan.iot.api

/**
 * Extension types of the all-device entry; extType is matched against the low part of a product id.
 */
enum class AllDeviceType(val extType: Int)
