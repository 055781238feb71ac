/*
 * Keeps one shared identity (user, app and group ids) set by init and builds MQTT topic strings
 * from it. Publish topics start with a fixed first level, "Server" or "Telbevan". Subscribe topics
 * put the "+" wildcard there, so one subscription matches both. Call init before the builders,
 * because they read the stored fields each time they run.
 */
package com.telbevan.iot.ext.mqtt

import com.telbevan.iot.library.log.logd
import kotlin.math.pow

object IotHelper {
    private val TAG = this::class.java.simpleName
    /**
     * Each field starts empty and only init changes it, so a builder called first gives topics
     * like "Server/Grp_/".
     */
    private var userId = ""
    private var token = ""
    private var appId = ""
    private var groupId = ""

    fun init(map: Map<String, Any>) {
        logd(TAG, "init map:$map");
        try {
            if (map.containsKey("userId")) {
                userId = map.getValue("userId").toString()
            }
            if (map.containsKey("token")) {
                token = map.getValue("token").toString()
            }
            // These are checked after userId and token, so userName and password win when both
            // keys of a pair are present.
            if (map.containsKey("userName")) {
                userId = map.getValue("userName").toString()
            }
            if (map.containsKey("password")) {
                token = map.getValue("password").toString()
            }
            if (map.containsKey("clientId")) {
                // The prefix is removed because the topic builders add "App_" back, so "App_42"
                // gives "Telbevan/App_42/<userId>".
                appId = map.getValue("clientId").toString().replace("App_", "")
            }
            if (map.containsKey("groupId")) {
                groupId = map.getValue("groupId").toString()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    fun pubServerRoutingKey(): String {
        return "Server"
    }

    fun pubSelfRoutingKey(): String {
        return "Telbevan"
    }

    /**
     * A null argument falls back to the stored groupId. With groupId "7" and userId "u1", the
     * result is "Server/Grp_7/u1".
     */
    fun pubGroupRoutingKey(groupId: String? = null): String {
        val finalGroupId = groupId ?: this.groupId
        val routingKey = "${pubServerRoutingKey()}/Grp_$finalGroupId/$userId"
        return routingKey
    }

    fun pubAppSelfRoutingKey(compressed: Boolean = false): String {
        val routingKey = if (compressed) {
            "${pubSelfRoutingKey()}/App_$appId/$userId" + "/compressed"
        } else {
            "${pubSelfRoutingKey()}/App_$appId/$userId"
        }
        return routingKey
    }

    fun pubAllAppRoutingKey(): String {
        val routingKey = "${pubServerRoutingKey()}/Grp_$groupId" + "/App"
        return routingKey
    }

    fun pubDeviceRoutingKey(deviceId: String?): String {
        // A missing device id sends to the group topic instead of a device topic.
        if (deviceId == null) {
            return pubGroupRoutingKey()
        }
        return "${pubServerRoutingKey()}/Dev_$deviceId/$userId"
    }


    fun subGroupRoutingKey(groupId: String? = null): String {
        val finalGroupId = groupId ?: this.groupId
        // "+" is the MQTT single-level wildcard, so this matches any first level, such as "Server"
        // or "Telbevan".
        val routingKey = "+/Grp_$finalGroupId/$userId"
        return routingKey
    }

    fun subAppSelfRoutingKey(compressed: Boolean = false): String {
        val routingKey = if (compressed) {
            "+/App_$appId/$userId" + "/compressed"
        } else {
            "+/App_$appId/$userId"
        }
        return routingKey
    }

    fun subAppRoutingKey(): String {
        val routingKey = "+/Grp_$groupId/App"
        return routingKey
    }

    /**
     * 生成指定位数的随机数
     */
    private fun randomId(num: Int): Int {
        // Scales a value in [0,1) by 10^num and truncates it, so num = 3 gives 0 to 999.
        return (Math.random() * 10.0.pow(num)).toInt()
    }

    /**
     * 是否是16位随机生成ID
     */
    private fun isGroupId(id: String): Boolean {
        val regex = Regex("^[0-9]{16}$")
        return id.matches(regex)
    }

    /**
     * 是否 0-256 整数
     */
    private fun isIntId(id: String): Boolean {
        return try {
            val idInt = id.toInt()
            // Both ends of the range are inclusive. A non-numeric or overflowing string makes
            // toInt throw, and the result is false.
            idInt in 0..256
        } catch (e: Exception) {
            false
        }
    }
}
