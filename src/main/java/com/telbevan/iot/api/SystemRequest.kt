package com.telbevan.iot.api

/**
 * A manager that asks the app for a system permission or setting. Each listener receives the
 * request and a message describing it.
 */
interface SystemRequest {
    fun addPermissionRequestListener(onRequest: (String, String) -> Unit)

    fun removePermissionRequestListener(onRequest: (String, String) -> Unit)

    fun addSettingRequestListener(onRequest: (String, String) -> Unit)

    fun removeSettingRequestListener(onRequest: (String, String) -> Unit)
}
