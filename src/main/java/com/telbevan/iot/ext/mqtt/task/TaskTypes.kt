package com.telbevan.iot.ext.mqtt.task

/**
 * A device's id as the cloud knows it.
 */
typealias DeviceId = String

/**
 * Receives the ids of the devices that carried out a command.
 */
typealias ResultList = (List<DeviceId>) -> Unit
