/*
 * Reads the app's manifest meta-data and returns only those of appAccessKey and secretCode that
 * are present as strings; a missing entry leaves its key out of the map. A failed package lookup
 * propagates as NameNotFoundException.
 */
package com.telbevan.iot.core

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.telbevan.iot.api.MetaDataLoader

class DefaultMetaDataLoader(private val context: Context):MetaDataLoader {
    @Throws(PackageManager.NameNotFoundException::class)
    override fun load(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        val info: ApplicationInfo? = context.applicationContext.packageManager?.getApplicationInfo(
            context.packageName, PackageManager.GET_META_DATA
        )
        info?.metaData?.getString("appAccessKey")?.let {
            map["appAccessKey"] = it
        }
        info?.metaData?.getString("secretCode")?.let {
            map["secretCode"] = it
        }
        return map
    }
}
