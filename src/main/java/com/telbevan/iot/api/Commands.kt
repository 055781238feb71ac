/*
 * Lists the device commands, each with the parameter names it expects; Reset and StartOta have
 * null instead of a list.
 */
package com.telbevan.iot.api

enum class Commands(val expectedParamNames: List<String>? = null) {
    OnOff(listOf("on")),
    BrightnessAbsolute(listOf("brightness")),
    ColorAbsolute(listOf("color.spectrumRGB", "color.temperature")),
    AddGroup(listOf("groupId")),
    RemoveGroup(listOf("groupId")),
    Reset(null),
    DownloadOtaFile(listOf("url", "newVersion")),
    StartOta(null);

    companion object {
        /**
         * Returns null for a null name and for any name that does not exactly match a constant;
         * the second case also prints the error.
         */
        fun fromName(name: String?): Commands? {
            if (name == null) {
                return null
            }
            return try {
                Commands.valueOf(name)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
