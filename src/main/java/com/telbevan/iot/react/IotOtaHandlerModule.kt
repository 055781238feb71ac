/*
 * Exposes over-the-air update operations to JavaScript as the native module RNIotOtaHandler,
 * passing each call to the handler taken from JXIot. Its constants publish every OtaState name
 * with its state value, so scripts can read the codes carried by events. Once init has registered
 * the listener, each state change the handler reports is forwarded as an event through
 * ModuleEventEmitter. checkOtaAvailable and startOta answer through promises, while stopOta
 * reports nothing back.
 */
package com.telbevan.iot.react

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.telbevan.iot.JXIot
import com.telbevan.iot.api.IotOtaHandler
import com.telbevan.iot.api.OtaState
import com.telbevan.iot.react.events.ModuleEventEmitter
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class IotOtaHandlerModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {


    /**
     * Builds a nested map in which the outer key OtaState holds each enum name mapped to its state
     * value, so JavaScript reads it as OtaState.<name>.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val mapConst = hashMapOf<String, Any>()
        val map = hashMapOf<String, Any>()
        for (state in OtaState.values()) {
            map[state.name] = state.state
        }
        mapConst["OtaState"] = map
        return mapConst
    }

    /**
     * Resolved on first use, so JXIot is only touched when a method or the listener first needs
     * the handler.
     */
    private val iotOtaHandler: IotOtaHandler by lazy {
        JXIot.iotOtaHandler
    }
    private val emitter: ModuleEventEmitter by lazy {
        ModuleEventEmitter(
            reactContext
        )
    }
    /**
     * Kept in a field so that every call to init passes the same function instance to
     * addOtaListener.
     */
    private val otaStateListener: (String, OtaState, Int?, Map<String, Any?>?) -> Unit =
        { deviceId, otaState, value, data ->
            emitter.sendOtaStateEvent(deviceId, otaState, value, data)
        }

    /**
     * Each call registers the listener again, and whether repeats are merged depends on
     * addOtaListener.
     */
    @ReactMethod
    fun init() {
        iotOtaHandler.addOtaListener(otaStateListener)
    }

    @ReactMethod
    fun checkOtaAvailable(
        deviceIds: ReadableArray,
        extParam: ReadableMap? = null,
        promise: Promise
    ) {
        // cleared once settled so the promise is answered only once
        var promiseShadow: Promise? = promise
        val list: List<String>?
        try {
            // The bridge array is turned into a list and cast to strings; if the conversion
            // throws, the error is logged and the method returns.
            list = deviceIds.toArrayList() as List<String>
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        list?.let { deviceIdsShadow ->
            if (!iotOtaHandler.checkOtaAvailable(deviceIdsShadow, extParam?.toHashMap(),
                    { otaResult ->
                        GlobalScope.launch {
                            // The result is converted on GlobalScope, and the promise is resolved
                            // with the converted value afterwards.
                            val data = GlobalScope.async { toWritableStringArray(otaResult) }.await()
                            promiseShadow?.resolve(data)
                            promiseShadow = null
                        }
                    }, {
                        errCode ->
                        promiseShadow?.reject(errCode.toString())
                        promiseShadow = null
                    })
            ) {
                // When the handler returns false, the promise is resolved with an empty string
                // instead of a result array.
                promiseShadow?.resolve("")
            }
        }
    }

    @ReactMethod
    fun startOta(deviceId: String, param: ReadableMap, promise: Promise) {
        val map = param.toHashMap()
        // A true result resolves with null; a false one rejects with an empty code and message.
        if (iotOtaHandler.startOta(deviceId, map))
            promise.resolve(null)
        else
            promise.reject("", "")
    }

    @ReactMethod
    fun stopOta(deviceId: String, param: ReadableMap) {
        val map = param.toHashMap()
        // Nothing is returned to JavaScript, so callers learn of progress only through state
        // events.
        iotOtaHandler.stopOta(deviceId, map)
    }


    /**
     * This is the name JavaScript uses to find the module in NativeModules.
     */
    override fun getName()  = "RNIotOtaHandler"
}
