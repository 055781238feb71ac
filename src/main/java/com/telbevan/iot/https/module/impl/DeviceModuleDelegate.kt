/*
 * Implements DeviceModule by forwarding each call to the wrapped instance.
 */
package com.telbevan.iot.https.module.impl

import com.telbevan.iot.https.module.DeviceModule

class DeviceModuleDelegate(deviceModule: DeviceModule):DeviceModule by deviceModule
