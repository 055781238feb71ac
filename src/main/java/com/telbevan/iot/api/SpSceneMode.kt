package com.telbevan.iot.api

/**
 * Special scene modes, looked up by name from [SpSceneParam]. No mode is defined yet, so a named
 * mode fails the build.
 */
enum class SpSceneMode
