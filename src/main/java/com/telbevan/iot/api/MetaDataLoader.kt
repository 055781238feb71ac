package com.telbevan.iot.api

/**
 * Supplies the app's access settings (e.g. appAccessKey, secretCode) by name.
 */
interface MetaDataLoader {
    fun load(): Map<String, Any>
}
