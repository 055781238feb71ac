package com.telbevan.iot.api

/**
 * Extension types of lights; extType is matched against the low part of a product id.
 */
enum class LightType(val extType: Int)
