/*
 * Maps each event constant to the string name that ModuleEventEmitter emits and that JavaScript
 * listeners subscribe to. Changing a string breaks any JS listener registered under the old name.
 */
package com.telbevan.iot.react.events

enum class ModuleEvents(val eventName: String) {

  EVENT_DEVICE_SYNC("onDeviceSync"),

  EVENT_DEVICE_UPDATE("onDeviceUpdate"),

  EVENT_DEVICE_DELETE("onDeviceDelete"),

  EVENT_DEVICE_DISCOVERED("onDeviceDiscovered"),

  EVENT_DEVICE_STATE_CHANGED("onDeviceStateChanged"),

  EVENT_ADD_DEVICE_TO_GROUP_RESULT("onAddDeviceToGroupResult"),

  EVENT_REMOVE_DEVICE_FROM_GROUP_RESULT("onRemoveDeviceFromGroupResult"),

  EVENT_CREATE_REMOTE_GROUP_RESULT("onCreateRemoteGroupResult"),

  EVENT_DEVICE_BIND_RESULT("onDeviceBindResult"),

  EVENT_DEVICE_UNBIND_RESULT("onDeviceUnbindResult"),
  

  EVENT_PERMISSION_REQUEST("onPermissionRequest"),
  

  EVENT_SETTING_REQUEST("onSettingRequest"),
  
  EVENT_CONNECTION_CHANGED("onConnectionChanged"),

  EVENT_SCAN_WLAN_RESULT("onScanWlanResult"),

  /**
   * No dedicated helper in ModuleEventEmitter emits this one, so it goes out only through the
   * generic sendEvent(ModuleEvents, Any).
   */
  EVENT_CONNECT_WLAN_RESULT("onConnectWlanResult"),
  
  EVENT_ALARM_OPERATE_RESULT("onAlarmOperateResult"),

  EVENT_ALARM_GET_RESULT("onAlarmGetResult"),

  EVENT_OTA_STATE("onOtaState"),

  /**
   * The payload carries the raw MCU bytes as a signed number array.
   */
  EVENT_MCU_TRANSPARENT_DATA("onMcuTransparentData"),

}
