/*
 * Gives React Native JavaScript three scene operations: adding devices to a scene, removing
 * devices from a scene, and activating a scene. Each method turns the bridge arguments into Kotlin
 * types and checks that the shared scene manager exists. If it does, the method forwards the call
 * with one success callback and one error callback. Each callback settles the caller's Promise
 * once. A missing manager rejects at once with the error state's string form.
 */
package com.telbevan.iot.react

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.telbevan.iot.JXIot
import com.telbevan.iot.api.ExternalSceneManager
import com.telbevan.iot.api.FinishStates

class IotExternalSceneManagerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Resolved on first access and then cached. A null found at that moment stays cached, so every
     * later call takes the rejection branch.
     */
    private val iotSceneManager : ExternalSceneManager? by lazy {
        JXIot.externalSceneManager
    }

    override fun getName(): String {
        // JavaScript finds the module under this name in NativeModules.
        return "RNIotExternalSceneManager"
    }

    /**
     * 添加设备到场景
     * 
     * @param deviceIds 设备ID数组
     * @param sceneId 场景ID
     * @param extraParam 额外参数
     * @param promise Promise回调，返回DeviceListBean的JSON字符串或错误码
     */
    @ReactMethod
    fun addDevicesToScene(
        deviceIds: ReadableArray,
        sceneId: String? = null,
        extraParam: ReadableMap? = null,
        promise: Promise? = null
    ) {
        // Cleared after first use so the promise is settled only once
        var promiseShadow = promise
        var deviceIdsList: List<String>? = null
        try {
            // If toArrayList throws, the exception is printed and deviceIdsList stays null.
            deviceIdsList = deviceIds.toArrayList() as List<String>
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        if (deviceIdsList == null) {
            return
        }
        
        if (iotSceneManager == null) {
            // Only an error code is passed here, while the other rejections also pass an empty
            // message.
            promiseShadow?.reject(FinishStates.Error.state.toString())
            promiseShadow = null
            return
        }
        
        // The manager's callbacks arrive in this order: success with a result, then failure with
        // an error value.
        iotSceneManager?.addDevicesToScene(
            deviceIdsList,
            sceneId,
            extraParam?.toHashMap(),
            {
                // The success result is serialized to a JSON string before crossing the bridge.
                promiseShadow?.resolve(toJsonString(it))
                promiseShadow = null
            },
            {
                // The error value's string form becomes the rejection code, with an empty message.
                promiseShadow?.reject(it.toString(), "")
                promiseShadow = null
            }
        )
    }
    
    /**
     * 从场景中删除设备
     * 
     * @param deviceIds 设备ID数组
     * @param sceneId 场景ID
     * @param extraParam 额外参数
     * @param promise Promise回调，返回DeviceListBean的JSON字符串或错误码
     */
    @ReactMethod
    fun removeDevicesFromScene(
        deviceIds: ReadableArray,
        sceneId: String,
        extraParam: ReadableMap? = null,
        promise: Promise? = null
    ) {
        // Cleared after first use so the promise is settled only once
        var promiseShadow = promise
        var deviceIdsList: List<String>? = null
        try {
            // The conversion works as in addDevicesToScene. A throw leaves the list null, which
            // makes the method return early.
            deviceIdsList = deviceIds.toArrayList() as List<String>
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        if (deviceIdsList == null) {
            return
        }
        
        if (iotSceneManager == null) {
            promiseShadow?.reject(FinishStates.Error.state.toString(), "")
            promiseShadow = null
            return
        }
        
        // The arguments and callbacks follow the same order as addDevicesToScene, but here sceneId
        // is non-null.
        iotSceneManager?.removeDevicesFromScene(
            deviceIdsList,
            sceneId,
            extraParam?.toHashMap(),
            {
                promiseShadow?.resolve(toJsonString(it))
                promiseShadow = null
            },
            {
                promiseShadow?.reject(it.toString(), "")
                promiseShadow = null
            }
        )
    }
    
    /**
     * 激活场景
     * 
     * @param sceneId 场景ID
     * @param promise Promise回调，返回成功或错误码
     */
    @ReactMethod
    fun activateScene(
        sceneId: String,
        promise: Promise? = null
    ) {
        // Logs the requested scene ID at debug level before any check, so failed calls are logged
        // too.
        Log.d("SceneManager", "SceneManager activateScene:$sceneId")
        // Cleared after first use so the promise is settled only once
        var promiseShadow = promise
        if (iotSceneManager == null) {
            promiseShadow?.reject(FinishStates.Error.state.toString(), "")
            promiseShadow = null
            return
        }
        
        iotSceneManager?.activateScene(
            sceneId,
            {
                // Resolves with the fixed string "s" rather than any value from the callback.
                promiseShadow?.resolve("s")
                promiseShadow = null
            },
            {
                // As in the other methods, the error value's string form is the code and the
                // message is empty.
                promiseShadow?.reject(it.toString(), "")
                promiseShadow = null
            }
        )
    }
}
