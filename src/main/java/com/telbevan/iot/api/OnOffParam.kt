/*
 * Holds optional socket and USB switching values and fills them in place from a loosely typed map
 * through build.
 */
package com.telbevan.iot.api

data class OnOffParam(
    var delay: Int? = null,
    var socketFlag: Int? = null,
    var usbFlag: Int? = null,
    var flag: Int? = null,
    var socketNum: Int? = null,
    var usbNum: Int? = null
) : Param<OnOffParam> {
    /**
     * Updates this instance for each key present and returns it; absent keys keep their current
     * values. A null or non-Int value throws, the catch returns null, and any fields assigned
     * before the failure stay changed.
     */
    override fun build(map: Map<String, *>?): OnOffParam? {
        if (null == map) {
            return null
        }

        return try {
            if (map.containsKey("delay")) {
                delay = map["delay"] as Int
            }
            if (map.containsKey("socketFlag")) {
                socketFlag = map["socketFlag"] as Int
            }
            if (map.containsKey("usbFlag")) {
                usbFlag = map["usbFlag"] as Int
            }
            if (map.containsKey("flag")) {
                flag = map["flag"] as Int
            }
            if (map.containsKey("socketNum")) {
                socketNum = map["socketNum"] as Int
            }
            if (map.containsKey("usbNum")) {
                usbNum = map["usbNum"] as Int
            }
            this
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
