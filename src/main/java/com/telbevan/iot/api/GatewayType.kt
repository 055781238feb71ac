package com.telbevan.iot.api

/**
 * Extension types of gateways.
 */
enum class GatewayType
