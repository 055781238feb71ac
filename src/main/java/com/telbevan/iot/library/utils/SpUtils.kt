/*
 * Keeps simple values in Android SharedPreferences: save picks the typed put by the value's
 * runtime type, the load functions read one key back with a type default, and remove deletes a
 * key. Every call opens the file named by fileName, which defaults to PREFS_FILE, in private mode
 * and writes through apply.
 */
package com.telbevan.iot.library.utils

import android.content.Context
import android.util.Log
import kotlin.collections.emptySet

object SpUtils {

    /**
     * Default file for every call that omits fileName; it is read at each call, so reassigning it
     * moves later default calls to another file.
     */
    var PREFS_FILE = "storage"//配置文件

    fun save(context: Context, key: String, value: Any, fileName: String = PREFS_FILE) {
        //获取配置文件中字段
        val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        // Any value that is not a String, Boolean, Float, Int or Long is cast to a string set, so
        // it must be a Set or the cast throws; apply() updates memory at once and writes to disk
        // in the background.
        when (value) {
            is String -> sharedPreferences.edit().putString(key, value).apply()//存入String
            is Boolean -> sharedPreferences.edit().putBoolean(key, value).apply()
            is Float -> sharedPreferences.edit().putFloat(key, value.toFloat()).apply()
            is Int -> sharedPreferences.edit().putInt(key, value.toInt()).apply()
            is Long -> sharedPreferences.edit().putLong(key, value.toLong()).apply()
            else -> sharedPreferences.edit().putStringSet(key, value as MutableSet<String>).apply()
        }
    }

    /**
     * Chooses the getter by T's class and returns the stored value, or a default when the key is
     * absent: false, 0f, 0, 0L, an empty string or an empty set; any other T is read as a string
     * set.
     */
    private inline fun <reified T : Any> loadValue(
        context: Context,
        key: String,
        fileName: String = PREFS_FILE
    ): T {
        Log.d("SpUtils", "load T:" + T::class.java)
        val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return when (T::class.java) {
            Boolean::class.java -> {
                Log.d("SpUtils", "load " + "Boolean")
                return sharedPreferences.getBoolean(key, false) as T
            }
            Float::class.java -> {
                Log.d("SpUtils", "load " + "Float")
                return sharedPreferences.getFloat(key, 0f) as T
            }
            Int::class.java -> {
                Log.d("SpUtils", "load " + "Int")
                return sharedPreferences.getInt(key, 0) as T
            }
            Long::class.java -> {
                Log.d("SpUtils", "load " + "Long")
                return sharedPreferences.getLong(key, 0) as T
            }
            String::class.java -> {
                Log.d("SpUtils", "load " + "String")
                return (sharedPreferences.getString(key, "") ?: "") as T
            }
            else -> {
                Log.d("SpUtils", "load " + "StringSet")
                return (sharedPreferences.getStringSet(key, emptySet()) ?: emptySet()) as T
            }
        }
    }

    /**
     * Returns the stored string, or an empty string when the key is absent or stored as null.
     */
    fun load(context: Context, key: String, fileName: String = PREFS_FILE): String {
        Log.d("SpUtils", "load T:" + String::class.java)
        val sharedPreferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
        return when (String::class.java as Class<*>) {
            Boolean::class.java -> {
                Log.d("SpUtils", "load " + "Boolean")
                return sharedPreferences.getBoolean(key, false) as String
            }
            Float::class.java -> {
                Log.d("SpUtils", "load " + "Float")
                return sharedPreferences.getFloat(key, 0f) as String
            }
            Int::class.java -> {
                Log.d("SpUtils", "load " + "Int")
                return sharedPreferences.getInt(key, 0) as String
            }
            Long::class.java -> {
                Log.d("SpUtils", "load " + "Long")
                return sharedPreferences.getLong(key, 0) as String
            }
            String::class.java -> {
                Log.d("SpUtils", "load " + "String")
                return (sharedPreferences.getString(key, "") ?: "") as String
            }
            else -> {
                Log.d("SpUtils", "load " + "StringSet")
                return (sharedPreferences.getStringSet(key, emptySet()) ?: emptySet()) as String
            }
        }
    }

    /**
     * Removing a key that is not stored leaves the file unchanged.
     */
    fun remove(context: Context, key: String, fileName: String = PREFS_FILE) {
        context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
            .edit().remove(key).apply()
    }
}
