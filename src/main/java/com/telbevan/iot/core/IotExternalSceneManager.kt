/*
 * Builds, edits and runs scene devices that live in the shared IotManagerImpl device list. Adding
 * and removing members first goes through checkIfSceneOpAvailable, which checks the admin and WAN
 * connections and picks out the eligible devices. The edited scene then gets its member list and
 * combined network flags rewritten and is uploaded through iotManager.uploadDevices. Each member
 * carries ExecutionListBean commands built from a parameter map, and activateScene folds them back
 * into one map per member and sends it with multiElementControl. Outcomes are reported through
 * onFinish as FinishStates codes, and the iotManager setter must run before any other call because
 * every method reads that lateinit field.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.ExternalSceneManager
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.SceneType
import com.telbevan.iot.api.bean.ColorBean
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.NameBean
import com.telbevan.iot.api.bean.ParamsBean
import com.telbevan.iot.library.log.logd
import com.telbevan.iot.library.utils.StringUtils

class IotExternalSceneManager : ExternalSceneManager {
    private val TAG = "ExtSceneManager"

    /**
     * Set only through iotManager(), so a scene call made before it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var iotManager: IotManagerImpl
    fun iotManager(iotManager: IotManagerImpl) {
        this.iotManager = iotManager
    }

    /**
     * Adds or replaces members of scene sceneId, and creates a new scene when no device has that
     * id. extraParam may carry "name", "extType" and "paramList". The i-th map in paramList
     * configures the i-th eligible device in deviceList order, not in deviceIds order, so three
     * eligible devices with two maps add only the first two.
     */
    override fun addDevicesToScene(deviceIds: List<String>, sceneId: String?, extraParam: Map<String, Any>?, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        val adminManager = iotManager.adminManager
        if (adminManager == null || !adminManager.connected) {
            onFinish?.invoke(FinishStates.ServerDisconnected.state)
            return
        }

        logd(TAG, "addDevicesToScene deviceIds:${deviceIds.toTypedArray().contentToString()} sceneId:$sceneId extraParam:$extraParam")
        // Repeats the admin check and also needs WAN, and returns right after onFinish when a
        // check fails or no eligible device is found.
        val saveDeviceList = checkIfSceneOpAvailable(deviceIds, onFinish) ?: return

        var scene = iotManager.deviceList.firstOrNull { it.deviceId == sceneId }
        if (scene == null) {
            scene = DeviceListBean().apply {
                type = DeviceType.SCENE.name
                // A new scene gets a random 16-character id, so two calls with an unknown sceneId
                // create two different scenes.
                deviceId = StringUtils.randomString(16)
                willReportState = false
                traits = listOf(DeviceTrait.SCENE)
                // Falls back to "SCENE <id>" when name is missing or is not a String.
                val name = extraParam?.takeIf { it.containsKey("name") && it["name"] is String }?.get("name") as? String
                    ?: "${DeviceType.SCENE.name} $deviceId"
                val extType = extraParam?.takeIf { it.containsKey("extType") && it["extType"] is String }?.get("extType") as? String
                val sceneType = SceneType.fromName(extType)
                this.extType = sceneType.name
                this.name = NameBean(name = name)
                subList = listOf()
            }
        }

        // A missing or non-list paramList gives an empty list, and this cast does not check the
        // element types.
        val paramList = try {
            extraParam?.takeIf { it.containsKey("paramList") && it["paramList"] is List<*> }?.get("paramList") as? List<Map<String, Any>>
        } catch (e: Exception) {
            e.printStackTrace()
            listOf<Map<String, Any>>()
        } ?: listOf<Map<String, Any>>()
        // With no parameters nothing is stored or uploaded, so a newly built scene is dropped and
        // onResult is not called.
        if (paramList.isEmpty()) {
            onFinish?.invoke(FinishStates.Finish.state)
        } else {
            val tempList = scene.subList.orEmpty().toMutableList()
            saveDeviceList.forEachIndexed { index, bean ->
                val tempBean = bean.clone() as DeviceListBean
                tempBean.deviceInfo = null
                tempBean.states = null
                tempBean.subList = null
                tempBean.attributes = null
                tempBean.customData = null
                tempBean.willReportState = null
                tempBean.traits = null
                // A device with no matching parameter map is left out of the scene entirely.
                if (index in paramList.indices) {
                    // execution is rebuilt from an empty list, so a re-added device's old commands
                    // are replaced rather than merged.
                    tempBean.execution = tempBean.execution.orEmpty().toMutableList().apply {
                        clear()
                        if (tempList.contains(bean)) //如果有重复的元素，删除原来的元素，保证最后添加的元素有效
                            tempList.remove(bean)
                        addAll(executionListBeanListFromParam(paramList[index]))
                    }
                    tempList.add(tempBean) //将设备全部填充至场景的子设备列表中
                }
            }
            scene.subList = tempList

            // The scene's network flags are recomputed from 0 over every current member, so they
            // follow the member set after the edit.
            scene.networkFlags = NetFlag.addFlags(0, *tempList.mapNotNull { it.networkFlags }.toIntArray())
            iotManager.uploadDevices(listOf(scene))
            onResult?.invoke(scene)
            onFinish?.invoke(FinishStates.Finish.state)
        }
    }

    /**
     * Builds a single ExecutionListBean with no command that holds every value present. Numbers
     * must be Double, and a failed cast only leaves that field unset, so brightness 80.0 becomes
     * 80 while an Int 80 is skipped.
     */
    private fun executionListBeanFromParam(param: Map<String, Any>): ExecutionListBean {
        val executionListBean = ExecutionListBean().apply {
            params = ParamsBean().apply { color = ColorBean() }
            if (param.containsKey("on") && param["on"] is Boolean) {
                params?.let { it.on = param["on"] as Boolean }
            }
            try {
                if (param.containsKey("brightness")) params?.brightness = (param["brightness"] as Double).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                if (param.containsKey("color")) params?.color?.spectrumRGB = (param["color"] as Double).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                if (param.containsKey("colorTemperature")) params?.color?.temperature = (param["colorTemperature"] as Double).toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        logd(TAG, "addDevicesToScene executionListBean:$executionListBean")
        return executionListBean
    }

    /**
     * Turns one parameter map into one command per known key. A Boolean on becomes OnOff,
     * brightness becomes BrightnessAbsolute, and color and colorTemperature each become a separate
     * ColorAbsolute. Numbers are cut with toInt (75.9 becomes 75), and a non-numeric value is
     * caught so only that key is skipped. For example, {on=true, color=16711680} yields two
     * entries.
     */
    private fun executionListBeanListFromParam(param: Map<String, Any>): List<ExecutionListBean> {
        val executionListBeanList = mutableListOf<ExecutionListBean>()
        if (param.containsKey("on") && param["on"] is Boolean) {
            ExecutionListBean().apply {
                params = ParamsBean()
                command = Commands.OnOff.name
                params?.on = param["on"] as Boolean
            }.let { executionListBeanList.add(it) }
        }

        try {
            if (param.containsKey("brightness") && param["brightness"] != null) {
                ExecutionListBean().apply {
                    params = ParamsBean()
                    command = Commands.BrightnessAbsolute.name
                    params?.brightness = (param["brightness"] as Number).toInt()
                }.let { executionListBeanList.add(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (param.containsKey("color") && param["color"] != null) {
                ExecutionListBean().apply {
                    params = ParamsBean()
                    command = Commands.ColorAbsolute.name
                    if (params?.color == null) params?.color = ColorBean()
                    params?.color?.spectrumRGB = (param["color"] as Number).toInt()
                }.let { executionListBeanList.add(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            if (param.containsKey("colorTemperature") && param["colorTemperature"] != null) {
                ExecutionListBean().apply {
                    params = ParamsBean()
                    command = Commands.ColorAbsolute.name
                    if (params?.color == null) params?.color = ColorBean()
                    params?.color?.temperature = (param["colorTemperature"] as Number).toInt()
                }.let { executionListBeanList.add(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return executionListBeanList
    }

    /**
     * Removes members by deviceId. The eligibility check still needs at least one of deviceIds to
     * be a current device that is not a scene, remote or gateway, or NotSupported is reported even
     * when the scene holds that id.
     */
    override fun removeDevicesFromScene(deviceIds: List<String>, sceneId: String, extraParam: Map<String, Any>?, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        checkIfSceneOpAvailable(deviceIds, onFinish) ?: return
        val scene = iotManager.deviceList.firstOrNull { it.deviceId == sceneId }
        if (scene == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
        } else {
            // A scene without a member list is returned unchanged and nothing is uploaded.
            var tempSubList = scene.subList ?: run {
                onResult?.invoke(scene)
                onFinish?.invoke(FinishStates.Finish.state)
                return
            }
            var needDeleteList = mutableListOf<DeviceListBean>()
            for (subDevice in tempSubList) {
                subDevice.deviceId?.let {
                    if (it in deviceIds)
                        needDeleteList.add(subDevice)
                }
            }
            tempSubList = tempSubList.toMutableList().apply {
                removeAll(needDeleteList)
            }
            scene.subList = tempSubList
            // Flags are rebuilt from the remaining members, so removing the last member leaves
            // only the starting 0 combined with nothing.
            scene.networkFlags = NetFlag.addFlags(0, *tempSubList.mapNotNull { it.networkFlags }.toIntArray())
            iotManager.uploadDevices(listOf(scene))
            onResult?.invoke(scene)
            onFinish?.invoke(FinishStates.Finish.state)
        }
    }

    /**
     * Sends each member's stored commands in turn, and unlike the edit methods it checks no
     * connection first.
     */
    override fun activateScene(sceneId: String, onSuccess: (() -> Unit)?, onFinish: ((Int) -> Unit)?) {
        val scene = iotManager.deviceList.firstOrNull { it.deviceId == sceneId }
        if (scene == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        var tempSubList = scene.subList
        // A missing or empty member list is reported as NotSupported, not Error.
        if (tempSubList.isNullOrEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
            return
        }
        // Stops at the first member whose deviceId or execution is null, or whose execution is
        // empty. Members before it have already been sent their commands, and onSuccess is not
        // called.
        tempSubList.forEach {
            it.deviceId ?: run {
                onFinish?.invoke(FinishStates.Error.state)
                return
            }
            val execution = it.execution ?: run {
                onFinish?.invoke(FinishStates.Error.state)
                return
            }
            if (execution.isNotEmpty())
                // All of one member's commands are merged into a single map and sent in one call.
                iotManager.iotController.multiElementControl(it.deviceId!!, paramFromExecutionListBeanList(execution))
            else {
                onFinish?.invoke(FinishStates.Error.state)
                return
            }
        }
        onSuccess?.invoke()
        onFinish?.invoke(FinishStates.Finish.state)
    }

    /**
     * Maps every field present on one bean, whatever its command is.
     */
    private fun paramFromExecutionListBean(execution: ExecutionListBean): Map<String, Any> {
        return HashMap<String, Any>().apply {
            execution.params?.on?.let { put("on", it) }
            execution.params?.brightness?.let { put("brightness", it) }
            execution.params?.color?.spectrumRGB?.let { put("color", it) }
            execution.params?.color?.temperature?.let { put("colorTemperature", it) }
        }
    }

    /**
     * Merges a list of commands into one map. A later entry overwrites an earlier one with the
     * same key, and unknown commands are ignored. A ColorAbsolute entry gives color when
     * spectrumRGB is set, else colorTemperature, so OnOff on=true plus ColorAbsolute temperature
     * 4000 gives {on=true, colorTemperature=4000}.
     */
    private fun paramFromExecutionListBeanList(execution: List<ExecutionListBean>? = null): Map<String, Any> {
        if (execution == null) return emptyMap()
        return HashMap<String, Any>().apply {
            execution.forEach { executionListBean ->
                when (executionListBean.command) {
                    Commands.OnOff.name -> executionListBean.params?.on?.let { put("on", it) }
                    Commands.BrightnessAbsolute.name -> executionListBean.params?.brightness?.let { put("brightness", it) }
                    Commands.ColorAbsolute.name -> {
                        val spectrumRGB = executionListBean.params?.color?.spectrumRGB
                        if (spectrumRGB != null) put("color", spectrumRGB)
                        else executionListBean.params?.color?.temperature?.let { put("colorTemperature", it) }
                    }
                }
            }
        }
    }

    /**
     * 1、检查服务器连接情况，不满足条件返回null
     * 2、检查传入的设备列表中是否有虚拟设备，不满足条件返回null
     * 3、检查设备列表是否满足条件
     *
     */
    private fun checkIfSceneOpAvailable(deviceIds: List<String>,
                                        onFinish: ((Int) -> Unit)?): List<DeviceListBean>? {
        val adminManager = iotManager.adminManager
        if (adminManager == null || !adminManager.connected) {
            onFinish?.invoke(FinishStates.ServerDisconnected.state)
            return null
        }
        // An admin link alone is not enough: the WAN manager must also be connected, and its
        // failure is reported as Disconnected rather than ServerDisconnected.
        val wanManager = iotManager.getManager(NetFlag.WAN)
        if (wanManager == null || !wanManager.connected) {
            onFinish?.invoke(FinishStates.Disconnected.state)
            return null
        }

        // Keeps deviceList order and silently drops ids with no matching device, so the check
        // fails only when nothing eligible remains.
        val saveDeviceList = iotManager.deviceList
                .filter { it.deviceId in deviceIds }
                .filter { !(it.type == DeviceType.SCENE.name || it.type == DeviceType.REMOTE.name || it.type == DeviceType.GATEWAY.name) }

        if (saveDeviceList.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
            return null
        }
        return saveDeviceList
    }
}
