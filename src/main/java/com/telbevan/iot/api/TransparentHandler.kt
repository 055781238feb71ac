/*
 * Turns command strings into maps; building a command string is optional and returns null by
 * default.
 */
package com.telbevan.iot.api

interface TransparentHandler {
    fun parseCommand(cmd: String): Map<String, Any>

    fun buildCommand(data: Map<String, Any>): String? {
        return null
    }
}
