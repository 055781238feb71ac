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
    // The list is built once, on first access, so each inner ALL_DEVICE entry's random
    // 16-character id stays the same for the rest of the process but changes on every run, while
    // the two scene ids are fixed. Each scene holds one ALL_DEVICE entry whose flag passes every
    // NetFlag value to addFlags starting from 0, and one OnOff command.
    listOf(
        DeviceListBean(
            id = "6668746143812314",
            deviceType = DeviceType.SCENE.name,
            sceneType = SceneType.EXT_ALL.name,
            name = NameBean(name = "Home"),
            deviceList = listOf(
                DeviceListBean(
                    id = StringUtils.randomString(16),
                    deviceType = DeviceType.ALL_DEVICE.name,
                    flag = NetFlag.addFlags(0, *NetFlag.values().map { it.flag }.toIntArray()),
                    executionList = listOf(
                        ExecutionListBean(
                            command = Commands.OnOff.name,
                            params = ParamsBean(OnOff = true)
                        )
                    )
                )
            )
        ), DeviceListBean(
            id = "4105220726691187",
            deviceType = DeviceType.SCENE.name,
            sceneType = SceneType.EXT_ALL.name,
            name = NameBean(name = "Out"),
            deviceList = listOf(
                DeviceListBean(
                    id = StringUtils.randomString(16),
                    deviceType = DeviceType.ALL_DEVICE.name,
                    flag = NetFlag.addFlags(0, *NetFlag.values().map { it.flag }.toIntArray()),
                    executionList = listOf(
                        ExecutionListBean(
                            command = Commands.OnOff.name,
                            params = ParamsBean(OnOff = false)
                        )
                    )
                )
            )
        )
    )

}
