/*
 * Holds alarm scene templates in three private lists and serves them through getters that fall
 * back to defaults when a list is empty. The defaults are an empty built-in list, eight special
 * templates built inline, and a list that pairs the built-in and special lists. The two lookups
 * walk getAllSceneList in order and return the first descriptor whose scene number or name
 * matches, or null. Nothing in these functions adds to the private lists, so each getter that
 * falls back builds a new list on every call.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.AlarmSceneDescriptor
import com.telbevan.iot.api.AlarmSceneKeyDescriptor
import com.telbevan.iot.api.AlarmSceneValueDescriptor

//内置模板
private val buildInSceneList = arrayListOf<AlarmSceneDescriptor>()

//特殊模板
private val specialSceneList = arrayListOf<AlarmSceneDescriptor>()

//所有模板
private val allSceneList = arrayListOf<List<AlarmSceneDescriptor>>()

fun getBuildInSceneList(): ArrayList<AlarmSceneDescriptor> {
    return if (buildInSceneList.isEmpty()) {
        arrayListOf()
    } else {
        buildInSceneList
    }
}

fun getSpecialSceneList(): ArrayList<AlarmSceneDescriptor> {
    return if (specialSceneList.isEmpty()) {
        // While specialSceneList is empty, each call builds these eight descriptors afresh, so
        // changes made to a returned list are not seen by the next call.
        arrayListOf(
            AlarmSceneDescriptor(
                "SPECIAL", "Sleep", 101, listOf(
                    AlarmSceneKeyDescriptor(
                        "fadeTime",
                        4
                    )
                )
            ),
            AlarmSceneDescriptor(
                "SPECIAL", "Wakeup", 102, listOf(
                    AlarmSceneKeyDescriptor(
                        "fadeTime",
                        4
                    )
                )
            ),
            AlarmSceneDescriptor(
                "SPECIAL", "Off", 200
            ),
            AlarmSceneDescriptor(
                "SPECIAL", "On", 201
            ),
            AlarmSceneDescriptor(
                "SPECIAL", "OnOff", 202, listOf(
                    AlarmSceneKeyDescriptor("hour2", 4),
                    AlarmSceneKeyDescriptor("minute2", 5)
                )
            ),
            AlarmSceneDescriptor(
                "SPECIAL", "SafeMode", 203, listOf(
                    AlarmSceneKeyDescriptor("hour2", 4),
                    AlarmSceneKeyDescriptor("minute2", 5)
                )
            ),
            AlarmSceneDescriptor(
                "SPECIAL", "MotionSensor", 204, listOf(
                    AlarmSceneKeyDescriptor("hour2", 4),
                    AlarmSceneKeyDescriptor("minute2", 5),
                    AlarmSceneKeyDescriptor(
                        "respond", 6,
                        listOf(
                            AlarmSceneValueDescriptor(
                                "OFF",
                                0
                            ), AlarmSceneValueDescriptor("ON", 1)
                        )
                    ),
                    AlarmSceneKeyDescriptor("lastTime", 7)
                )
            ),
            AlarmSceneDescriptor(
                "SPECIAL", "LightSensor", 205, listOf(
                    AlarmSceneKeyDescriptor("hour2", 4),
                    AlarmSceneKeyDescriptor("minute2", 5),
                    AlarmSceneKeyDescriptor(
                        "respond", 6,
                        listOf(
                            AlarmSceneValueDescriptor(
                                "ON",
                                0
                            ), AlarmSceneValueDescriptor("KEEP", 1)
                        )
                    ),
                    AlarmSceneKeyDescriptor(
                        "brightness", 7
                    )
                )
            )
        )
    } else {
        specialSceneList
    }
}


fun getAllSceneList(): ArrayList<List<AlarmSceneDescriptor>> {
    return if (allSceneList.isEmpty()) {
        // The built-in list comes first, so in the lookups below a built-in descriptor wins over a
        // special one with the same number or name.
        arrayListOf(
            getBuildInSceneList(),
            getSpecialSceneList()
        )
    } else {
        allSceneList
    }
}

fun clearSceneDesrtiptorList() {
    // Each getter returns its backing list only when that list is non-empty and a new list
    // otherwise; clear acts on whichever list is returned.
    getAllSceneList().clear()
    getBuildInSceneList().clear()
    getSpecialSceneList().clear()
}

fun getSceneDescriptorByNum(sceneNum: Int): AlarmSceneDescriptor? {
    val allList = getAllSceneList()

    allList.forEach {
        // find returns the first match within one inner list, and the return exits the whole
        // function. With the built-in list empty, asking for 202 returns the special descriptor
        // created with 202.
        val sceneData = it.find { sd -> sd.sceneNum == sceneNum }
        if (sceneData != null) {
            return sceneData
        }
    }

    return null
}

fun getSceneDescriptorByName(name: String): AlarmSceneDescriptor? {
    val allList = getAllSceneList()

    allList.forEach {
        val sceneData = it.find { sd -> sd.name == name }
        if (sceneData != null) {
            return sceneData
        }
    }

    return null
}
