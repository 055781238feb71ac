package com.telbevan.iot.core

import com.telbevan.iot.api.IotManager

/**
 * Forwards every [IotManager] call to the wrapped [IotManager].
 */
class IotManagerDelegate(iotManager: IotManager) : IotManager by iotManager
