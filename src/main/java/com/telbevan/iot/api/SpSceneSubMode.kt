package com.telbevan.iot.api

/**
 * Sub-modes of a [SpSceneMode], looked up by name from [SpSceneParam]. None is defined yet.
 */
enum class SpSceneSubMode
