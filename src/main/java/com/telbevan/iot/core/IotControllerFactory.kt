/*
 * Factory lambda that creates a new IotControllerImpl on every call.
 */
package com.telbevan.iot.core

private val IotControllerFactory: () -> IotControllerImpl = { IotControllerImpl() }
