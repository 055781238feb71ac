/*
 * Holds fixed error code strings on a singleton object; each value is spelled the same as its
 * property name, except accountError, whose value starts with a capital letter.
 */
package com.telbevan.iot.common

object ErrorCode {

    val accountError: String   = "AccountError"

    val authExpired: String   = "authExpired"
    val authFailure: String   = "authFailure"
    val deviceNotFound: String = "deviceNotFound"
    val deviceOffline: String   = "deviceOffline"
    val regAccoutExist: String   = "regAccoutExist"
    val regEmailNotSupported: String = "regEmailNotSupported"
    val registerFailure: String   = "registerFailure"

    val sslFailture: String   = "sslFailture"
    val sslNoFile: String   = "sslNoFile"

    val timeout: String   = "timeout"

    val unknownError: String   = "unknownError"
    val valueOutofRange: String   = "valueOutofRange"

    val deviceTurnedOff: String   = "deviceTurnedOff"

    val protocolError: String   = "protocolError"

    val notSupported: String = "notSupported"

}
