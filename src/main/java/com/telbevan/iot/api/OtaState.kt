/*
 * Enumerates the OTA update states, each with an integer code and an inProgress flag that defaults
 * to false. Negative codes mark unsupported devices or pre-check refusals, and 1 to 8 cover the
 * connect and login handshake. The 20s cover the version query, the 40s package preparation, and
 * 100 and above the outcomes. The companion maps either a name or a code back to a constant,
 * falling back to NONE.
 */
package com.telbevan.iot.api

/**
 * inProgress is true only for DISCOVERING through LOGIN, GET_VERSION, GET_VERSION_SUCCESS and
 * UPGRADING.
 */
enum class OtaState(val state: Int, val inProgress: Boolean = false) {
    /**
     * 不支持OTA
     */
    NOT_SUPPORTED(-2),

    /**
     * 无状态
     */
    NONE(-1),

    /**
     * 闲置状态
     */
    IDLE(0),

    /**
     * 升级前验证版本，当前版本高于 URL 包版本，不应该升级
     */
    PRE_CHECK_VERSION_LOW(-3),

    /**
     * 升级前验证类型，当前类型与 URL 包类型不匹配
     */
    PRE_CHECK_TYPE_MISMATCH(-4),

    /**
     * 升级前验证 UID，当前 UID 与 URL 包 UID 不匹配
     */
    PRE_CHECK_MODULE_ID_MISMATCH(-5),

    /**
     * 搜索设备广播
     */
    DISCOVERING(1, true),

    /**
     * 网关已发现设备
     */
    DISCOVERED(2, true),

    /**
     * OTA特协开始连接中
     */
    CONNECTING(3, true),

    /**
     * OTA特协已连接，等待登录
     */
    CONNECTED(4, true),

    /**
     * OTA正在登入特协
     */
    LOGINING(5, true),

    /**
     * OTA已登入特协，准备升级
     */
    LOGIN(6, true),

    /**
     * 退出特协
     */
    LOGOUT(7),

    /**
     * 特协断开连接
     */
    DISCONNECTED(8),

    /**
     * 获取版本中
     */
    GET_VERSION(20, true),

    /**
     * 获取版本成功
     */
    GET_VERSION_SUCCESS(21, true),

    /**
     * 获取版本失败
     */
    GET_VERSION_FAIL(22),

    /**
     * 正在升级中
     */
    UPGRADING(30, true),

    /**
     * 正在检查升级包
     */
    CHECKING(40),

    /**
     * 设备准备升级包
     */
    PREPARING(41),

    /**
     * 正在下载设备固件
     */
    DOWNLOADING(42),

    /**
     * 下载固件错误
     */
    DOWNLOAD_ERROR(43),

    /**
     * 设备准备升级
     */
    READY(44),

    /**
     * 设备升级准备错误
     */
    NOT_READY(45),

    /**
     * 升级成功
     */
    SUCCESS(100),

    /**
     * 升级失败
     */
    FAIL(101),

    /**
     * 升级超时失败
     */
    TIMEOUT(102),

    /**
     * 升级错误
     */
    ERROR(103),

    /**
     * 读取OTA文件错误
     */
    READ_FILE_ERROR(104);

    companion object {
        fun fromName(name: String): OtaState {
            return try {
                // Matching ignores case, so "upgrading" gives UPGRADING; an unknown name throws,
                // is logged and yields NONE.
                valueOf(name.uppercase())
            } catch (e: Exception) {
                e.printStackTrace()
                NONE
            }
        }

        fun fromState(state: Int): OtaState {
            return try {
                // Codes are unique, so this linear search finds at most one match; for example, 30
                // gives UPGRADING and 99 gives NONE.
                values().find { it.state == state } ?: NONE
            } catch (e: Exception) {
                e.printStackTrace()
                NONE
            }
        }
    }
}
