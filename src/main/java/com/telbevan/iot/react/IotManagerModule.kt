/*
 * Bridges a React Native JavaScript layer to an IoT SDK reached through JXIot and its IotManager.
 * init must run first: it initializes the SDK with the parsed config, stores the manager, and
 * registers the static listeners that forward device, state, connection, permission and setting
 * events to JavaScript through the emitter. Most other bridge methods turn JavaScript arguments
 * into Kotlin lists or maps, call one manager operation, and report results through handler
 * objects, a Callback or a Promise. destroy shuts the SDK down and clears the initialized flag so
 * init can run again.
 */
package com.telbevan.iot.react

import android.util.Log

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.telbevan.iot.JXIot
import com.telbevan.iot.api.ConnState
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.IotManager
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.react.events.ModuleEventEmitter
import com.telbevan.iot.react.events.ModuleEvents

import kotlinx.coroutines.launch
import kotlinx.coroutines.GlobalScope

import java.io.IOException

class IotManagerModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Assigned only by a successful init; because it is lateinit, calling a manager-backed method
     * before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var iotManager: IotManager
    /**
     * Created on first use, which is normally when a static listener or a handler sends its first
     * event.
     */
    internal val emitter by lazy { ModuleEventEmitter(reactContext) }
    /**
     * Guards against a repeat init; a failed init and destroy both reset it to false.
     */
    private var initialized = false


    /**
     * Each enum is exported as a map from its constant name to its value, so JavaScript can pass
     * these values back instead of hard-coding them.
     */
    override fun getConstants(): Map<String, Any> {
        return HashMap<String, Any>().apply {
            put("ModuleEvents", ModuleEvents.values().associate { it.name to it.eventName })
            put("FinishStates", FinishStates.values().associate { it.name to it.state })
            put("ConnState", ConnState.values().associate { it.name to it.state })
            put("NetFlag", NetFlag.values().associate { it.name to it.flag })
        }
    }

    @ReactMethod
    @Throws(IOException::class)
    fun init(configInfo: String?) {
        Log.d(name, "init")

        // A repeat call returns here, so the static listeners are not registered a second time on
        // the same SDK instance.
        if (initialized) return
        initialized = true

        // A failed init clears the flag again, so init can be retried.
        try {
            JXIot.init(reactContext, flatJsonToMap(configInfo))
        } catch (e: Exception) {
            initialized = false
            throw e
        }
        // The manager is read only after JXIot.init succeeds, and addStaticListeners must come
        // after this assignment because it uses iotManager.
        iotManager = JXIot.iotManager

        addStaticListeners()
    }

    @ReactMethod
    fun getAllDevices(callback: Callback) {
        GetAllDevicesJob(this, callback).start()
    }

    @ReactMethod
    fun getConnectedNets(callback: Callback) {
        val nets = Arguments.createArray()
        // Each connected net is passed to JavaScript as its integer flag, matching the NetFlag
        // constants.
        iotManager.getConnectedNets().forEach { nets.pushInt(it.flag) }
        callback.invoke(nets)
    }


    @ReactMethod
    fun discoverDevice(netFlag: String, onFinish: Callback) {
        // The string from JavaScript is turned into a NetFlag; each found device goes through
        // DiscoverDeviceFound, and onFinish is handed to DiscoverDeviceFinished.
        iotManager.discoverDevice(NetFlag.fromNet(netFlag), DiscoverDeviceFound(this), DiscoverDeviceFinished(onFinish))
    }

    @ReactMethod
    fun stopDiscoverDevice() {
        iotManager.stopDiscoverDevice()
    }

    @ReactMethod
    fun bindDevice(deviceIds: ReadableArray, onFinish: Callback? = null) {
        // If converting the array throws, the trace is printed, ids becomes null, and the bind is
        // skipped without calling onFinish.
        val ids = try { deviceIds.toArrayList() as List<String> } catch (e: Exception) { e.printStackTrace(); null }
        ids?.let {
            iotManager.bindDevice(it, BindDeviceSuccessHandler(this), BindDeviceErrorHandler(this), BindDeviceFinishCallback(onFinish))
        }
    }

    @ReactMethod
    fun unbindDevice(deviceIds: ReadableArray, forceDelete: Boolean? = null, onFinish: Callback? = null) {
        val ids = try { deviceIds.toArrayList() as List<String> } catch (e: Exception) { e.printStackTrace(); null }
        ids?.let {
            iotManager.unbindDevice(it, forceDelete, UnbindDeviceSuccessHandler(this),
                    UnbindDeviceErrorHandler(this), UnbindDeviceFinishCallback(onFinish))
        }
    }

    @ReactMethod
    fun autoConnect(deviceId: String? = null) {
        iotManager.autoConnect(deviceId)
    }

    @ReactMethod
    fun scanWlan(deviceId: String? = null, param: ReadableMap? = null, promise: Promise? = null) {
        // The promise is settled only once, whichever callback comes first
        var pending = promise
        // A null param is passed on as a null map; a successful result is converted to a writable
        // string array before it resolves the promise.
        iotManager.scanWlan(deviceId, param?.toHashMap(),
                { result -> pending?.resolve(toWritableStringArray(result)); pending = null },
                { error -> pending?.reject(error.toString(), ""); pending = null })
    }

    @ReactMethod
    fun connectWlan(deviceId: String? = null, map: ReadableMap, promise: Promise? = null) {
        // The promise is settled only once, whichever callback comes first
        var pending = promise
        // Unlike scanWlan, the map is required here, and success resolves with null because no
        // result value is passed back.
        iotManager.connectWlan(deviceId, map.toHashMap(),
                { pending?.resolve(null); pending = null },
                { error -> pending?.reject(error.toString(), ""); pending = null })
    }

    @ReactMethod
    fun addDeviceToGroup(deviceIds: ReadableArray, groupId: String? = null, param: ReadableMap? = null, onFinish: Callback? = null) {
        val ids = try { deviceIds.toArrayList() as List<String> } catch (e: Exception) { e.printStackTrace(); null }
        ids?.let {
            iotManager.addDeviceToGroup(it, groupId, param?.toHashMap(),
                    AddDeviceToGroupListener(this), AddDeviceToGroupFinishListener(onFinish))
        }
    }

    @ReactMethod
    fun removeDeviceFromGroup(deviceIds: ReadableArray, groupId: String, onFinish: Callback? = null) {
        val ids = try { deviceIds.toArrayList() as List<String> } catch (e: Exception) { e.printStackTrace(); null }
        ids?.let {
            iotManager.removeDeviceFromGroup(it, groupId,
                    RemoveDeviceFromGroupHandler(this), RemoveDeviceFromGroupFinished(onFinish))
        }
    }

    @ReactMethod
    fun renameDevice(deviceId: String, newName: String, promise: Promise? = null) {
        // The handler objects receive the nullable promise and settle it on success or error.
        iotManager.renameDevice(deviceId, newName, RenameDeviceSuccessHandler(promise), RenameDeviceErrorHandler(promise))
    }

    @ReactMethod
    fun deleteDevice(deviceId: String, promise: Promise? = null) {
        iotManager.deleteDevice(deviceId, DeleteDeviceSuccess(promise), DeleteDeviceFailure(promise))
    }

    @ReactMethod
    fun createGroupToRemote(remoteId: String, groupNum: Int, onFinish: Callback? = null) {
        iotManager.createGroupToRemote(remoteId, groupNum,
                CreateGroupToRemoteHandler(this), CreateGroupToRemoteFinishCallback(onFinish))
    }

    @ReactMethod
    fun addGroupListToRemote(remoteId: String, groupIdInts: ReadableArray, promise: Promise) {
        // React Native gives JavaScript numbers as Doubles, so each one is cast to Number and
        // truncated, e.g. 3.0 becomes 3; a non-number element throws, the call is skipped, and the
        // promise is left unsettled.
        val ints = try { groupIdInts.toArrayList().map { (it as Number).toInt() } } catch (e: Exception) { e.printStackTrace(); null }
        ints?.let { iotManager.addGroupListToRemote(remoteId, it, { result -> promise.resolve(result) }) }
    }

//  Static Events

    private fun addDevicesProvideListener() {
        iotManager.addDevicesProvideListener(DevicesSyncListener(this),
                DevicesUpdateListener(this), DevicesDeleteListener(this))
    }

    private fun addStatesProvideListener() {
        iotManager.addStatesProvideListener(StatesProvideListener(this))
    }

    fun removeDevicesProvideListener(onDeviceSync: Callback? = null, onDeviceRefresh: Callback? = null, onDeviceDelete: Callback? = null) {

    }

    fun removeStatesProvideListener(onStateChange: Callback) {

    }

    private fun addPermissionRequestListener() {
        // The permission and message from the SDK are forwarded unchanged as a JavaScript event.
        iotManager.addPermissionRequestListener {
            permission, msg -> emitter.sendPermissionRequestEvent(permission, msg)
        }
    }

    fun removePermissionRequestListener(permissionReq: Callback) {

    }

    private fun addSettingRequestListener() {
        iotManager.addSettingRequestListener {
            setting, msg -> emitter.sendSettingRequestEvent(setting, msg)
        }
    }

    fun removeSettingRequestListener(settingReq: Callback) {

    }

    private fun addConnectionStateListener() {
        iotManager.addConnectionStateListener {
            net, connState -> emitter.sendConnectionChangedEvent(net, connState)
        }
    }

    fun removeConnectionStateListener(onConnectionChange: Callback) {

    }

    /**
     * Called once from init, after iotManager is set, to register all five groups of static
     * listeners.
     */
    private fun addStaticListeners() {
        addDevicesProvideListener()
        addStatesProvideListener()
        addConnectionStateListener()
        addPermissionRequestListener()
        addSettingRequestListener()
    }

    @ReactMethod
    fun destroy() {
        Log.d(name, "destroy")
        // The SDK is torn down first, then the flag is cleared; iotManager keeps its old reference
        // until the next init replaces it.
        JXIot.destroy()
        initialized = false
    }

    /**
     * This name is the module name JavaScript uses and also the tag for the log lines above.
     */
    override fun getName() = "RNIotManager"

}
