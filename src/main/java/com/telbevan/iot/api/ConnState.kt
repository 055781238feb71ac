/*
 * Maps connection states to integer codes and resolves them by case-insensitive name or by code;
 * unknown input, such as code 5, gives NONE.
 */
package com.telbevan.iot.api

enum class ConnState(val state: Int) {
    /**
     * 空闲状态
     */
    IDLE(-1),

    /**
     * 断开连接
     */
    DISCONNECTED(0),

    /**
     * 已连接
     */
    CONNECTED(1),

    /**
     * 正在连接
     */
    CONNECTING(2),

    /**
     * 出错状态
     */
    ERROR(100),
    NONE(-2);

    companion object {

        fun fromName(name: String): ConnState {
            var state = NONE
            try {
                // valueOf throws on unknown names; the exception is printed and NONE is returned.
                state = ConnState.valueOf(name.uppercase())
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return state
        }

        fun fromState(state: Int): ConnState {
            return values().firstOrNull { it.state == state } ?: NONE
        }
    }

}
