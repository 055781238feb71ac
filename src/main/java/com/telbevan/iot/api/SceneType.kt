/*
 * Maps scene kinds to integer extType codes and parses names back to a kind.
 */
package com.telbevan.iot.api

enum class SceneType (val extType: Int){
    ALL_SCENE(0xff),
    SINGLE(1),
    MULTI(2),
    EXT_SINGLE(0x10),
    EXT_MULTI(0x11),
    EXT_ALL(0x12),
    BUILD_IN(0x20);

    companion object {
        fun fromName(name: String?): SceneType {
            // Null or unknown names fall back to EXT_SINGLE, while "multi" gives MULTI.
            name ?: return EXT_SINGLE
            return try {
                valueOf(name.uppercase())
            } catch (e: Exception) {
                e.printStackTrace()
                EXT_SINGLE
            }
        }
    }
}
