package com.telbevan.iot.library.log

/**
 * Sets [debugLogEnable] to this value, e.g. `false.setDebugLogEnable()` silences logd.
 */
fun Boolean.setDebugLogEnable() {
    debugLogEnable = this
}
