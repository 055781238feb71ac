/*
 * Defines integer status codes reported through onFinish callbacks, grouped by range: negatives
 * for errors, 0 for finish, 1 for timeout, the 10s–60s for Bluetooth, location, connection,
 * address, command and configuration problems, the 100s for account and server problems, and the
 * 130s for device state. The companion maps a code or a name back to an entry and falls back to
 * NONE instead of null.
 */
package com.telbevan.iot.api

/**
 * 失败或可忽略的状态
 */
@Suppress("EnumEntryName")
enum class FinishStates(val state: Int) {
        NONE(-0xFFFF), // 未知错误
        Error(-1), // 错误
        BluetoothError(-2), // 蓝牙错误
        Finish(0), // 完成
        Timeout(1), // 超时

        BleNotSupported(10), // 此设备不支持蓝牙低功耗（BLE）
        BluetoothNotSupported(11), // 此设备不支持蓝牙功能，或无蓝牙适配器
        BluetoothDisabled(12), // 蓝牙未打开
        LocationServiceDisabled(20), // 位置信息服务未开启
        LocationPermissionDenied(21), // 位置信息权限被拒绝

        Disconnected(30), // 已断开连接

        NoEnoughAddress(40), // 地址数已达到上限，需要删除一些地址才能继续添加。
        DeviceNotFound(41), // 未发现设备

        NotSupported(50), // 执行失败，不支持此操作。
        CmdErrorBusy(51), // 执行失败，命令不匹配或设备忙。
        CmdProcessing(52), // 设备执行动作中。

        ConfigNoNetwork(60), // 设备配置：未发现网络。
        ConfigConnectFail(61), // 设备配置：与网络连接失败或中间进行了其它动作。
        ConfigPasswordError(62), // 设备配置：网络密码错误。
        ConfigTimeout(63), // 设备配置：配置超时未完成（一般情况是网络密码错误）。
        ConfigDHCPError(64), // 设备配置：获取到了网络地址，但无法访问外网。

        AccountNotExist(100), // 用户未注册。
        AccountNotActivated(101), // 用户未激活。
        AccountExisted(102), // 用户已注册。
        PasswordError(103), // 密码错误。
        TokenError(104), // 授权错误。
        TokenExpired(105), // 授权过期。
        RegisterFail(106), // 注册失败。
        VerifyCodeError(107), // 验证码错误
        MobileExisted(108), // 手机号已绑定
        EmailExisted(109), // 邮箱已绑定
        EmailInvalid(110), // 无效的邮箱地址
        AuthExpired(111), // 认证凭据已过期
        AuthFail(112), // 认证失败

        ServerError(120),
        ParamsError(121),
        SslCertificateNotFound(122), // 找不到SSL证书。
        SslCertificateFail(123), // SSL证书错误。
        ServerDisconnected(124), // 服务器断开连接。

        DeviceOffline(130), // 目标设备离线或不在同一局域网内。
        DeviceTurnedOff(131), // 设备未打开
        ValueOutOfRange(132), // 值超出范围
        ProtocolError(133), // 协议错误
        ;

        companion object {
                fun fromState(state: Int): FinishStates {
                        // This is a linear scan over values(). A code with no entry, such as 999,
                        // yields NONE, so a caller cannot tell an unknown code from NONE's own
                        // value.
                        return values().firstOrNull {
                                it.state == state
                        } ?: NONE
                }

                fun fromName(name: String): FinishStates {
                        return try {
                                // The exact, case-sensitive match is tried first. A miss prints
                                // the stack trace and becomes null so that the elvis chain
                                // continues.
                                FinishStates.valueOf(name)
                        } catch (e: Exception) {
                                e.printStackTrace()
                                null
                        } ?: values().firstOrNull {
                                // This is the case-insensitive fallback: "timeout" matches
                                // Timeout, and a name matching no entry ends in NONE.
                                it.name.uppercase() == name.uppercase()
                        } ?: NONE
                }
        }
}
