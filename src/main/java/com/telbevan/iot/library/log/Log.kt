/*
 * Top-level debug logging that calls android.util.Log.d only while debugLogEnable is true.
 */
package com.telbevan.iot.library.log

import android.util.Log

var debugLogEnable = true

fun logd(tag: String, message: String) {
    if (!debugLogEnable) return
    Log.d(tag, message)
}
