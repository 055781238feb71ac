/*
 * Defines two built-in external scenes and two lists of external scene files. The scene list is
 * built lazily on first access. Each scene is an EXT_ALL scene that wraps one ALL_DEVICE child
 * carrying a single OnOff execution. The two file lists are read-only and empty.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.SceneType
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.NameBean
import com.telbevan.iot.api.bean.ParamsBean
import com.telbevan.iot.library.utils.StringUtils

/**
 * Built-in external scenes: "Home" switches all devices on, "Out" switches them off.
 */
val defaultExternalSceneList: List<DeviceListBean> by lazy {
    // Because of lazy, the randomString(16) child ids are generated once on first access and then
    // stay the same for the rest of the process; a new process gets new ones. The parent deviceIds
    // are fixed. Each child's networkFlags passes the flag of every NetFlag value to
    // NetFlag.addFlags, starting from 0, so adding a NetFlag entry changes both scenes.
    listOf(
        DeviceListBean(
            deviceId = "6668746143812314",
            type = DeviceType.SCENE.name,
            extType = SceneType.EXT_ALL.name,
            name = NameBean(name = "Home"),
            subList = listOf(
                DeviceListBean(
                    deviceId = StringUtils.randomString(16),
                    type = DeviceType.ALL_DEVICE.name,
                    networkFlags = NetFlag.addFlags(0, *NetFlag.values().map { it.flag }.toIntArray()),
                    execution = listOf(
                        ExecutionListBean(
                            command = Commands.OnOff.name,
                            params = ParamsBean(on = true)
                        )
                    )
                )
            )
        ), DeviceListBean(
            deviceId = "4105220726691187",
            type = DeviceType.SCENE.name,
            extType = SceneType.EXT_ALL.name,
            name = NameBean(name = "Out"),
            subList = listOf(
                DeviceListBean(
                    deviceId = StringUtils.randomString(16),
                    type = DeviceType.ALL_DEVICE.name,
                    networkFlags = NetFlag.addFlags(0, *NetFlag.values().map { it.flag }.toIntArray()),
                    execution = listOf(
                        ExecutionListBean(
                            command = Commands.OnOff.name,
                            params = ParamsBean(on = false)
                        )
                    )
                )
            )
        )
    )

}

/**
 * A third-party scene file the app knows by name; SCENE_EXT_* scenes keep their extTypeParams only
 * when it names one of these. None ship with this build.
 */
class ExternalSceneFile(val fileName: String)

/**
 * Built with an empty listOf(), so any search of this list by fileName finds no match.
 */
val sigMeshFutureExternalSceneList: List<ExternalSceneFile> = listOf()
/**
 * Also empty, so it has the same no-match behaviour as the list above.
 */
val jellycomExternalSceneList: List<ExternalSceneFile> = listOf()
