/*
 * Bridges a React Native JavaScript layer to the device controller obtained from JXIot, exposing
 * each controller call as a method registered under the name RNIotController. Calls that take
 * options turn the JS ReadableMap into a HashMap and then into a typed request object, either
 * through a reflectively built Param or through a Gson JSON round trip. Results go back two ways:
 * promise methods settle their promise from the controller's success and failure lambdas, while
 * alarm methods push results as events through ModuleEventEmitter and report a finish state
 * through a Callback. Transparent data sent by devices is forwarded as events once the controller
 * is first touched.
 */
package com.telbevan.iot.react

import android.util.Log
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.google.gson.Gson
import com.telbevan.iot.JXIot
import com.telbevan.iot.api.AlarmGetParam
import com.telbevan.iot.api.AlarmOpParam
import com.telbevan.iot.api.ColorParam
import com.telbevan.iot.api.CommonParam
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.IotController
import com.telbevan.iot.api.OnOffParam
import com.telbevan.iot.api.Param
import com.telbevan.iot.react.events.ModuleEventEmitter
import org.jetbrains.anko.doAsync

class IotControllerModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    private val TAG = "IotControllerModule"
    /**
     * The controller is fetched on first use by any bridge method, and that same first access
     * registers the transparent data listener, so the listener is added once per module instance
     * and only after a JS call arrives.
     */
    private val iotController: IotController by lazy {
        JXIot.iotController.also { addStaticListeners(it) }
    }
    /**
     * Lazy, so the emitter is built only when a listener or alarm result first needs to send an
     * event.
     */
    private val emitter: ModuleEventEmitter by lazy {
        ModuleEventEmitter(reactContext)
    }
    /**
     * No constants are exported to JS.
     */
    override fun getConstants(): MutableMap<String, Any> {
        return hashMapOf()
    }
    /**
     * Each incoming payload is handed to the emitter with its device id and extra parameters
     * unchanged.
     */
    private fun addStaticListeners(controller: IotController) {
        controller.addTransparentDataListener { deviceId, data, extParam ->
            emitter.sendMcuTransparentDataEvent(deviceId, data, extParam)
        }
    }
    /**
     * Brightness is passed through unchanged; if the param cannot be built, the controller is
     * called with a null CommonParam instead of the call failing.
     */
    @ReactMethod
    fun setBrightness(
        deviceId: String,
        brightness: Int,
        param: ReadableMap? = null,
        promise: Promise? = null,
    ) {
        // Both controller lambdas capture this shared variable and clear it after use, so
        // whichever fires first settles the promise and any later call of either lambda does
        // nothing.
        var promiseShadow = promise
        val map = param?.toHashMap()
        Log.d("wrap", "name:" + CommonParam::class.java.name)
        // Param object is created reflectively and filled from the JS map; null on failure
        val wrapped: Param<*>? = try {
            val constructor = Class.forName(CommonParam::class.java.name).getConstructor()
            constructor.isAccessible = true
            (constructor.newInstance() as CommonParam).build(map)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // The failure value's string form becomes the rejection code, with an empty message.
        iotController.setBrightness(deviceId, brightness, wrapped as CommonParam?,
            { promiseShadow?.resolve(it); promiseShadow = null },
            { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
    }

    /**
     * Same flow as setBrightness, but the map is built into an OnOffParam.
     */
    @ReactMethod
    fun setOnOff(
        deviceId: String,
        on: Boolean,
        param: ReadableMap? = null,
        promise: Promise? = null,
    ) {
        var promiseShadow = promise
        val map = param?.toHashMap()
        Log.d("wrap", "name:" + OnOffParam::class.java.name)
        // Param object is created reflectively and filled from the JS map; null on failure
        val wrapped: Param<*>? = try {
            val constructor = Class.forName(OnOffParam::class.java.name).getConstructor()
            constructor.isAccessible = true
            (constructor.newInstance() as OnOffParam).build(map)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        iotController.setOnOff(deviceId, on, wrapped as OnOffParam?,
            { promiseShadow?.resolve(it); promiseShadow = null },
            { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
    }

    @ReactMethod
    fun setColor(deviceId: String,color: Int,param: ReadableMap? = null,promise: Promise? = null) {
        // Unlike the other setters, the param build and controller call run on a background thread
        // via Anko's doAsync, so the method returns to JS before the controller is invoked.
        doAsync {
            var promiseShadow = promise
            val map = param?.toHashMap()
            Log.d("wrap", "name:" + ColorParam::class.java.name)
            // Param object is created reflectively and filled from the JS map; null on failure
            val wrapped: Param<*>? = try {
                val constructor = Class.forName(ColorParam::class.java.name).getConstructor()
                constructor.isAccessible = true
                (constructor.newInstance() as ColorParam).build(map)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            iotController.setColor(deviceId, color, wrapped as ColorParam?,
                { promiseShadow?.resolve(it); promiseShadow = null },
                { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
        }
    }

    /**
     * Same flow as setBrightness, reusing CommonParam for the temperature options.
     */
    @ReactMethod
    fun setColorTemperature(
        deviceId: String,
        colorTemperature: Int,
        param: ReadableMap? = null,
        promise: Promise? = null,
    ) {
        var promiseShadow = promise
        val map = param?.toHashMap()
        Log.d("wrap", "name:" + CommonParam::class.java.name)
        // Param object is created reflectively and filled from the JS map; null on failure
        val wrapped: Param<*>? = try {
            val constructor = Class.forName(CommonParam::class.java.name).getConstructor()
            constructor.isAccessible = true
            (constructor.newInstance() as CommonParam).build(map)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        iotController.setColorTemperature(deviceId, colorTemperature, wrapped as CommonParam?,
            { promiseShadow?.resolve(it); promiseShadow = null },
            { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
    }

    @ReactMethod
    fun alarmOperate(
        deviceId: String,
        param: ReadableMap,
        onFinish: Callback? = null,
    ) {
        doAsync {
            try {
                // The map is serialized to JSON and parsed into AlarmOpParam, so Gson matches keys
                // to fields by name and ignores keys with no matching field.
                val s = Gson().toJson(param.toHashMap())
                val opParam = Gson().fromJson(s, AlarmOpParam::class.java)
                // Each result is emitted as an alarm-operate event in JSON form, while onFinish
                // receives only the finish state.
                iotController.alarmOperate(deviceId, opParam,
                    { emitter.sendAlarmOperateResultEvent(toJsonString(it)) },
                    { onFinish?.invoke(it) }
                )
            } catch (e: Exception) {
                // Failures here are printed and reported to onFinish as Error.
                e.printStackTrace()
                // A failure in conversion or in starting the controller call reports the Error
                // state to onFinish.
                onFinish?.invoke(FinishStates.Error.state)
            }
        }
    }
    @ReactMethod
    fun alarmGet(
        deviceId: String,
        param: ReadableMap,
        onFinish: Callback? = null,
    ) {
        // Same conversion as alarmOperate, into AlarmGetParam; there is no catch here, so onFinish
        // hears only from the controller.
        doAsync {
            val s = Gson().toJson(param.toHashMap())
            val getParam = Gson().fromJson(s, AlarmGetParam::class.java)
            iotController.alarmGet(deviceId, getParam,
                { emitter.sendAlarmGetResultEvent(toJsonString(it)) },
                { onFinish?.invoke(it) }
            )
        }
    }

    @ReactMethod
    fun sendTransparentControlData(
        deviceId: String,
        data: ReadableArray,
        extParam: ReadableMap? = null,
        promise: Promise? = null,
    ) {
        var promiseShadow = promise
        val bs = try {
            // Each element must be a Number and is narrowed to a byte keeping its low eight bits,
            // so 255 becomes -1 and 256 becomes 0.
            data.toArrayList().map { (it as Number).toByte() }.toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            // A non-numeric element rejects with the Error state as code and returns before the
            // controller is called.
            promiseShadow?.reject(FinishStates.Error.state.toString(),"");return
        }
        // Success resolves with null, as the controller passes no payload back here.
        iotController.sendTransparentControlData(deviceId, bs, extParam?.toHashMap(),
            { promiseShadow?.resolve(null); promiseShadow = null },
            { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
    }
    @ReactMethod
    fun enterMusicMode(deviceId: String, promise: Promise? = null) {
        var promiseShadow = promise
        iotController.enterMusicMode(deviceId,
            { promiseShadow?.resolve(null); promiseShadow = null },
            { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
    }
    @ReactMethod
    fun exitMusicMode(deviceId: String, promise: Promise? = null) {
        var promiseShadow = promise
        iotController.exitMusicMode(deviceId,
            { promiseShadow?.resolve(null); promiseShadow = null },
            { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
    }
    /**
     * extParam is required here, unlike sendTransparentControlData, and reaches the controller as
     * a HashMap.
     */
    @ReactMethod
    fun sendBeatData(deviceId: String, extParam: ReadableMap,promise: Promise? = null) {
        var promiseShadow = promise
        iotController.sendBeatData(deviceId, extParam.toHashMap(),
            { promiseShadow?.resolve(null); promiseShadow = null },
            { promiseShadow?.reject(it.toString(),""); promiseShadow = null })
    }

    /**
     * JS looks the module up under this name, not the class name.
     */
    override fun getName(): String {
        return "RNIotController"
    }
}
