/*
 * Declares scene operations for external scene systems. Every method has an empty default body, so
 * an implementer overrides only what it supports, and calls it does not override invoke neither
 * callback.
 */
package com.telbevan.iot.api

import com.telbevan.iot.api.bean.DeviceListBean

interface ExternalSceneManager {
    fun addDevicesToScene(deviceIds: List<String>, sceneId: String? = null, extraParam: Map<String, Any>? = null, onResult: ((DeviceListBean) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null) {}
    fun removeDevicesFromScene(deviceIds: List<String>, sceneId: String, extraParam: Map<String, Any>? = null, onResult: ((DeviceListBean) -> Unit)? = null, onFinish: ((Int) -> Unit)? = null) {}
    fun activateScene(sceneId: String, onSuccess: (() -> Unit)? = null, onFinish: ((Int) -> Unit)? = null) {}
}
