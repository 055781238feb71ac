/*
 * Builds typed parameter objects from maps by reflection.
 */
package com.telbevan.iot.api

import android.util.Log

/**
 * Creates T through its public no-argument constructor, then calls build with the map; any
 * exception is logged and gives null.
 */
private inline fun <reified T : Param<T>> wrap(map: Map<String, Any>): T? {
    Log.d("wrap","name:${T::class.java.name}")
    return try {
        val sClass =  Class.forName(T::class.java.name)
        val constructor = sClass.getConstructor() .also {
            it.isAccessible = true
        }
        (constructor.newInstance() as Param<T>).build(map)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
