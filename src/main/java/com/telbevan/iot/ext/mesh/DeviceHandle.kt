/*
 * Maps a packed product UUID to device type details. deviceTypeFrom picks the DeviceType whose
 * mainType matches the UUID's high part. The two ext lookups then use that type's extType class to
 * choose AllDeviceType, LightType or SensorType, and search it for the constant whose extType
 * equals the low part. Passing deviceType skips the high-part lookup. Each function prints any
 * exception and returns null.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.AllDeviceType
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.LightType
import com.telbevan.iot.api.SensorType
import java.lang.reflect.Type

val TAG = "DeviceHandle"

fun extTypeFrom(deviceType: DeviceType? = null, productUUID: Int): Type? {
    try {
        // A null DeviceType, or an extType class outside the three branches, falls through to
        // return null.
        when ((deviceType ?: deviceTypeFrom(productUUID))?.extType) {
            AllDeviceType::class.java -> {
                // The !! turns a missing match into an exception, which the catch turns into null;
                // the result is the matching constant's javaClass.
                return AllDeviceType.values().find {
                    it.extType == productUUID.low()
                }!!.javaClass
            }
            LightType::class.java -> {
                return LightType.values().find {
                    it.extType == productUUID.low()
                }!!.javaClass
            }
            SensorType::class.java -> {
                return SensorType.values().find {
                    it.extType == productUUID.low()
                }!!.javaClass
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun extTypeNameFrom(deviceType: DeviceType? = null, productUUID: Int): String? {
    try {
        // The dispatch matches extTypeFrom, but an unmatched UUID gives null through the safe call
        // instead of the catch.
        when ((deviceType ?: deviceTypeFrom(productUUID))?.extType) {
            AllDeviceType::class.java -> {
                return AllDeviceType.values().find {
                    it.extType == productUUID.low()
                }?.name
            }
            LightType::class.java -> {
                return LightType.values().find {
                    it.extType == productUUID.low()
                }?.name
            }
            SensorType::class.java -> {
                return SensorType.values().find {
                    it.extType == productUUID.low()
                }?.name
            }
            else -> {}
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

// The high part of the product UUID selects the main device type, the low part the ext type.
fun deviceTypeFrom(productUUID: Int): DeviceType? {
    try {
        // find returns the first matching constant, or null when none has this mainType.
        return DeviceType.values().find {
            it.mainType == productUUID.high()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}
