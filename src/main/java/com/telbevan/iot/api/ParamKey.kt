/*
 * Holds the string keys under which device, group, light-state and mesh parameters are stored in
 * parameter maps.
 */
package com.telbevan.iot.api

/**
 * These strings are map keys. Changing a value changes which entry is read or written.
 */
object ParamKey {

    //通用
    val deviceId = "deviceId"
    /**
     * deviceIdInt and deviceIdInts are separate keys from deviceId, so a reader must use the same
     * key the writer used.
     */
    val deviceIdInt = "deviceIdInt"
    val deviceIdInts = "deviceIdInts"

    val groupId = "groupId"
    val groupIdInt = "groupIdInt"
    val exchange = "exchange"

    val token = "token"
    val byDeviceId = "byDeviceId"
    val clientId = "clientId"
    val action: String = "action"

    //灯
    val NAME = "name"
    val extType = "extType"
    val on = "on"
    val brightness = "brightness"
    val color = "color"
    val colorTemperature = "colorTemperature"
    val compactCommands = "compactCommands"
    val states = "states"
    val statesHex = "statesHex"
    val statesHexMapList = "statesHexMapList"
    val host = "host"
    val net = "net"
    val userId = "userId"
    val paramList = "paramList"
    val activeFlags = "activeFlags"
    val requiredNetFlags = "requiredNetFlags"
    val meshName = "meshName"
    val meshPassword = "meshPassword"
    val groupPassword = "groupPassword"
    val extraParam = "extraParam"
}
