/*
 * Holds mesh and factory credentials plus an optional vendor id, filled from a loosely typed map
 * whose keys match the property names.
 */
package com.telbevan.iot.api

data class ConfigParam(
    var meshName: String = "",
    var meshPassword: String = "",
    var factoryName: String? = null,
    var factoryPassword: String? = null,
    var vendorId: Int? = null
) : Param<ConfigParam> {
    /**
     * Overwrites only properties whose key is present and returns this same instance; a null map
     * gives null, and a wrong type, such as vendorId as a Long, prints the stack trace and returns
     * null, keeping earlier assignments.
     */
    override fun build(map: Map<String, Any?>?): ConfigParam? {
        if (map == null) return null
        try {
            if (map.containsKey("meshName")) {
                meshName = map["meshName"] as String
            }
            if (map.containsKey("meshPassword")) {
                meshPassword = map["meshPassword"] as String
            }
            if (map.containsKey("factoryName")) {
                factoryName = map["factoryName"] as String
            }
            if (map.containsKey("factoryPassword")) {
                factoryPassword = map["factoryPassword"] as String
            }
            if (map.containsKey("vendorId")) {
                vendorId = map["vendorId"] as Int
            }
            return this
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
