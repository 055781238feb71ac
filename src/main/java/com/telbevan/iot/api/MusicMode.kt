package com.telbevan.iot.api

/**
 * Kind of beat data sent in music mode, named under "mode" in sendBeatData's extParam.
 */
enum class MusicMode {
    NORMAL,
    BEAT,
    DATA
}
