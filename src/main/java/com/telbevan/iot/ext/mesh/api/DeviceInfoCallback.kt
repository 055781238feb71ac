/*
 * Mutable holder for a device's Wi-Fi software version, hardware model and MAC.
 */
package com.telbevan.iot.ext.mesh.api

data class DeviceInfoCallback(var wifiSwVersion:String? = null,var wifiHwModel:String?=null,var wifiMac:String? =null)
