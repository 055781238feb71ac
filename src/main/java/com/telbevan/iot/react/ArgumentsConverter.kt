/*
 * Builds a React Native array in which each list element is serialized by Gson into a JSON string.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.google.gson.Gson

fun toWritableStringArray(list: List<Any?>): WritableArray {
    val arr = Arguments.createArray()
    for (item in list) {
        try {
            // An item that throws is skipped, so the result can be shorter than the input list.
            arr.pushString(Gson().toJson(item))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return arr
}
