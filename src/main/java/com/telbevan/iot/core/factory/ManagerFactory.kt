package com.telbevan.iot.core.factory

import android.content.Context
import com.telbevan.iot.api.Manager
import com.telbevan.iot.api.NetFlag
import java.io.IOException

/**
 * 管理器工厂接口，用于创建指定网络类型的manager
 */
interface ManagerFactory {

    /**
     * 创建所有需要的Manager
     * @param context 上下文
     * @param requiredNetFlags 外部需要的网络类型
     * @return Map<NetFlag, Manager>
     */
    @Throws(IOException::class)
    fun createManagers(context: Context, requiredNetFlags: Int): Map<NetFlag, Manager>

}
