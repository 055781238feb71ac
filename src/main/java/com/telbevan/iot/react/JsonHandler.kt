/*
 * Converts org.json trees into plain Kotlin maps and lists, and turns objects into JSON text with
 * Gson. toMap and toList call each other, so nested objects become maps and nested arrays become
 * lists at any depth. A failure to parse or serialize is logged and yields an empty map or an
 * empty string.
 */
package com.telbevan.iot.react

import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

fun toMap(jsonobj: JSONObject): MutableMap<String, Any> {
    val map = HashMap<String, Any>()
    val keys = jsonobj.keys()
    while (keys.hasNext()) {
        val s = keys.next()
        // Only arrays and objects are converted, so for example {"a":[1,{"b":2}]} becomes
        // {a=[1,{b=2}]}.
        var value = jsonobj.get(s)
        if (value is JSONArray) {
            value = toList(value)
        } else if (value is JSONObject) {
            value = toMap(value)
        }
        map[s] = value
    }
    return map
}

fun toList(array: JSONArray): List<Any?> {
    val list = ArrayList<Any>()
    val size = array.length()
    for (i in 0 until  size) {
        var value = array[i]
        if (value is JSONArray) {
            value = toList(value)
        } else if (value is JSONObject) {
            value = toMap(value)
        }
        list.add(value)
    }
    return list
}

fun flatJsonToMap(json: String?): Map<String, Any> {
    json?.let {
        // Null, empty or whitespace-only input skips parsing and returns an empty map.
        if (it.isNotEmpty() && !it.isBlank()) {
            try {
                val obj = JSONObject(it)
                return toMap(obj)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
    return emptyMap()
}

fun toJsonString(any: Any): String {
    return try {
        Gson().toJson(any)
    } catch (e: Exception) {
        e.printStackTrace()
        return ""
    }
}
