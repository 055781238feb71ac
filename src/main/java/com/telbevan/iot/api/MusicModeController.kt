package com.telbevan.iot.api

/**
 * Music mode of a light: enter it, send beat data (extParam holds the [MusicMode] name under "mode"
 * and its values), leave it. onFinish receives a [FinishStates] state.
 */
interface MusicModeController {
    fun enterMusicMode(deviceId: String, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    fun exitMusicMode(deviceId: String, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)

    fun sendBeatData(deviceId: String, extParam: Map<String, Any>, onResult: ((String) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null)
}
