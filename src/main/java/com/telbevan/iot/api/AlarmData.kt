/*
 * Holds one alarm entry; action, type and status are strings set to enum constant names.
 */
package com.telbevan.iot.api

/**
 * Only index and scene have no defaults, so callers must supply them.
 */
data class AlarmData(
    val raw: List<Int>? = null,
    var index: Int,
    var total: Int? = null,
    internal var action: String = AlarmAction.SCENE.name,
    internal var type: String = AlarmType.WEEK.name,
    var status: String = AlarmStatus.ENABLE.name,
    internal var month: Int = 0,
    internal var day: Int = 0,
    var weekDay: Int = 0,
    var weekDayList: List<String>? = null,
    var hour: Int = 0,
    var min: Int = 0,
    internal var sec: Int = 0,
    internal var sceneId: Int = 0,
    var scene: AlarmScene
)
