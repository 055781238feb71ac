/*
 * Bridges native events to React Native JavaScript listeners through the context's device event
 * emitter. Each typed helper builds a fresh payload: a WritableMap with fixed keys, a
 * WritableArray passed through, or a plain string. Every helper then calls sendEvent with a
 * ModuleEvents constant, and that constant's eventName is the name JS subscribes to. The only
 * shared state is the emitter, which is looked up once and reused for every send.
 */
package com.telbevan.iot.react.events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.OtaState

/**
 * Event emitter for sending events to React Native
 */
class ModuleEventEmitter(private val reactContext: ReactContext) {
  private val TAG = "MeshEventEmitter"
  
  /**
   * Lazy, so getJSModule runs on the first emit rather than at construction; every later send
   * reuses that same emitter.
   */
  private val deviceEventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter by lazy {
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
  }
  
  /**
   * Send event to JS
   */
  fun sendEvent(eventName: String, param: Any) {
    // Emits under the raw string, so the name must match the JS subscription exactly; nothing
    // checks it against ModuleEvents.
    deviceEventEmitter.emit(eventName, param)
  }
  
  /**
   * Send event to JS using event enum
   */
  fun sendEvent(event: ModuleEvents, param: Any) {
    // The JS-side name comes from the enum, e.g. EVENT_DEVICE_SYNC is emitted as "onDeviceSync".
    deviceEventEmitter.emit(event.eventName, param)
  }
  
  /**
   * 发送设备发现事件
   */
  fun sendDeviceDiscoveredEvent(param: WritableArray) {
    sendEvent(ModuleEvents.EVENT_DEVICE_DISCOVERED, param)
  }

  /**
   * 发送权限请求事件
   */
  fun sendPermissionRequestEvent(permission: String, msg: String) {
    // Payload has the shape { permission, message }, and the JS listener reads these exact keys.
    val map = Arguments.createMap()
    map.putString("permission", permission)
    map.putString("message", msg)
    sendEvent(ModuleEvents.EVENT_PERMISSION_REQUEST, map)
  }

  /**
   * 发送设置请求事件
   */
  fun sendSettingRequestEvent(setting: String, msg: String) {
    val map = Arguments.createMap()
    map.putString("setting", setting)
    map.putString("message", msg)
    sendEvent(ModuleEvents.EVENT_SETTING_REQUEST, map)
  }

  /**
   * 发送连接状态变化事件
   */
  fun sendConnectionChangedEvent(netFlag: NetFlag, state: Int) {
    val map = Arguments.createMap()
    // NetFlag is sent as its integer flag, not its enum name, so JS must compare against the
    // numeric values.
    map.putInt("netFlag", netFlag.flag)
    map.putInt("state", state)
    sendEvent(ModuleEvents.EVENT_CONNECTION_CHANGED, map)
  }

  /**
   * 发送设备状态变化事件
   */
  fun sendDeviceStateChangedEvent(param: WritableArray) {
    sendEvent(ModuleEvents.EVENT_DEVICE_STATE_CHANGED, param)
  }

  /**
   * 发送设备绑定结果事件
   */
  fun sendDeviceBindResultEvent(result: String, devicesArray: WritableArray) {
    // Bind and unbind results share one payload shape: { result, devices }.
    val map = Arguments.createMap()
    map.putString("result", result)
    map.putArray("devices", devicesArray)
    sendEvent(ModuleEvents.EVENT_DEVICE_BIND_RESULT, map)
  }

  /**
   * 发送设备解绑结果事件
   */
  fun sendDeviceUnbindResultEvent(result: String, devicesArray: WritableArray) {
    val map = Arguments.createMap()
    map.putString("result", result)
    map.putArray("devices", devicesArray)
    sendEvent(ModuleEvents.EVENT_DEVICE_UNBIND_RESULT, map)
  }

  /**
   * 发送WLAN扫描结果事件
   */
  fun sendScanWlanResultEvent(wlanArray: WritableArray) {
    sendEvent(ModuleEvents.EVENT_SCAN_WLAN_RESULT, wlanArray)
  }

  /**
   * 发送设备同步事件
   */
  fun sendDeviceSyncEvent(devices: WritableArray) {
    sendEvent(ModuleEvents.EVENT_DEVICE_SYNC, devices)
  }

  /**
   * 发送设备更新事件
   */
  fun sendDeviceUpdateEvent(devices: WritableArray) {
    sendEvent(ModuleEvents.EVENT_DEVICE_UPDATE, devices)
  }

  /**
   * 发送设备删除事件
   */
  fun sendDeviceDeleteEvent(devices: WritableArray) {
    sendEvent(ModuleEvents.EVENT_DEVICE_DELETE, devices)
  }

  /**
   * 发送添加设备到分组结果事件
   */
  fun sendAddDeviceToGroupResultEvent(device: String) {
    // Group and alarm results are sent as bare strings rather than maps, so JS receives the string
    // itself as the event argument.
    sendEvent(ModuleEvents.EVENT_ADD_DEVICE_TO_GROUP_RESULT, device)
  }

  /**
   * 发送从分组移除设备结果事件
   */
  fun sendRemoveDeviceFromGroupResultEvent(device: String) {
    sendEvent(ModuleEvents.EVENT_REMOVE_DEVICE_FROM_GROUP_RESULT, device)
  }

  /**
   * 发送创建远程设备组结果事件
   */
  fun sendCreateRemoteGroupResultEvent(device: String) {
    sendEvent(ModuleEvents.EVENT_CREATE_REMOTE_GROUP_RESULT, device)
  }

  /**
   * 发送告警操作结果事件
   */
  fun sendAlarmOperateResultEvent(alarmCallback: String) {
    sendEvent(ModuleEvents.EVENT_ALARM_OPERATE_RESULT, alarmCallback)
  }

  /**
   * 发送获取告警结果事件
   */
  fun sendAlarmGetResultEvent(alarmData: String) {
    sendEvent(ModuleEvents.EVENT_ALARM_GET_RESULT, alarmData)
  }

  /**
   * 发送OTA状态事件
   */
  fun sendOtaStateEvent(deviceId: String, otaState: OtaState, progress: Int?, extData: Map<String, Any?>?) {
    val map = Arguments.createMap()
    map.putString("deviceId", deviceId)
    map.putInt("otaState", otaState.state)
    // When progress is null the key is left out entirely, so JS sees no progress field at all
    // rather than a null value.
    progress?.let { map.putInt("progress", it) }
    // Arbitrary extra data is converted to a native map and attached under "extData"; when extData
    // is null the key is absent.
    extData?.let { map.putMap("extData", Arguments.makeNativeMap(it) as WritableMap) }
    sendEvent(ModuleEvents.EVENT_OTA_STATE, map)
  }

  /**
   * 发送MCU透传数据事件
   */
  fun sendMcuTransparentDataEvent(deviceId: String, data: ByteArray, extParam: Map<String, Any>? = null) {
    val map = Arguments.createMap()
    map.putString("deviceId", deviceId)
    
    // 将字节数组转换为数字数组
    val byteArray = Arguments.createArray()
    for (byte in data) {
      // Kotlin's Byte is signed, so toInt() sign-extends: byte 0x7F gives 127, but 0xFF gives -1.
      // JS therefore receives values in -128..127 and must mask with & 0xFF to get 0..255.
      byteArray.pushInt(byte.toInt())
    }
    map.putArray("data", byteArray)
    
    // 添加额外参数（如果存在）
    extParam?.let { map.putMap("extData", Arguments.makeNativeMap(it) as WritableMap) }
    
    // Payload has the shape { deviceId, data: number[], extData? }.
    sendEvent(ModuleEvents.EVENT_MCU_TRANSPARENT_DATA, map)
  }
}
