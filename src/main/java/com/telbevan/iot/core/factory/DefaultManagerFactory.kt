/*
 * Builds the map of Manager instances by reading a text asset line by line, where each line holds
 * a network, an implementation class and an interface class separated by colons. createManagers
 * opens the asset and passes each three-part line to doLoadModules. doLoadModules keeps an entry
 * only if NetFlag.isNetSp accepts its network for the requested flags, its interface name equals
 * Manager's, and reflection can build a non-interface Manager from the class name. Failures are
 * printed and skipped rather than thrown, so the result can be empty.
 */
package com.telbevan.iot.core.factory

import android.content.Context
import com.telbevan.iot.api.Manager
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.library.log.logd
import java.io.IOException

/**
 * 默认的管理器工厂类，通过读取配置文件来获取/实例化Manager类
 */
class DefaultManagerFactory : ManagerFactory {

    private val TAG = "DefaultManagerFactory"

    /**
     * manager类型配置文件名称
     */
    private var moduleConfigName = "coremoduleconfig"

    /**
     * 支持获取的接口类型的完整类名列表，用于校验类是否支持
     */
    private val interfaceList: List<String?> = listOf(Manager::class.java.name)

    @Throws(IOException::class)
    override fun createManagers(context: Context, requiredNetFlags: Int): Map<NetFlag, Manager> {
        // A missing or unreadable asset is caught here, which leaves stream null, so the method
        // returns an empty map instead of throwing.
        var stream = try {
            context.assets.open(moduleConfigName)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val map = HashMap<NetFlag, Manager>()
        stream?.let { s ->
            s.bufferedReader().forEachLine { it ->
                val list = it.split(":")
                // Lines that do not split into exactly three parts, such as blank lines or lines
                // with an extra colon, are skipped. When a network appears twice, the later line's
                // Manager replaces the earlier one.
                if (list.size == 3) {
                    doLoadModules(list[0], list[1], list[2], requiredNetFlags)?.let { p ->
                        map[p.first] = p.second
                    }
                }
            }
            s.close()
        }
        return map
    }

    /**
     * 加载管理器，返回网络类型与其实例，由调用方保存到map中以供外部获取
     * @param net 网络类型名称
     * @param module 模块类名
     * @param interfaceName 聚合管理器类名
     * @param requiredNetFlags 外部需要的网络类型
     * @return 网络类型与Manager实例的配对
     */
    private fun doLoadModules(
        net: String,
        module: String,
        interfaceName: String,
        requiredNetFlags: Int
    ): Pair<NetFlag, Manager>? {
        logd(
            TAG,
            "doLoadModules net:$net module:$module interfaceName:$interfaceName requiredNetFlags:$requiredNetFlags"
        )
        var pair: Pair<NetFlag, Manager>? = null
        try {
            // An entry whose network is not selected by requiredNetFlags ends here before any
            // class is loaded.
            if (NetFlag.isNetSp(requiredNetFlags, NetFlag.fromNet(net))) {
                if (isInterfaceSupported(interfaceName).not()) {
                    logd(TAG, "doLoadModules interfaceName:$interfaceName is not supported")
                    return null
                }
                val clazz = classFromName(module)
                logd(TAG, "doLoadModules clazz:$clazz")
                // When construction fails, instanceFromClass yields Unit rather than null. That
                // result gets past this check and is then rejected by isInstanceSupported, because
                // Unit is not a Manager.
                val instance = instanceFromClass(clazz)
                if (instance != null) {
                    logd(TAG, "doLoadModules instance $instance")
                    if (isInstanceSupported(instance)) {
                        // A net string that maps to NetFlag.NONE gives no entry, even after
                        // passing every check above.
                        val netFlag = NetFlag.fromNet(net).let {
                            when (it) {
                                NetFlag.NONE -> null
                                else -> it
                            }
                        }
                        if (netFlag != null) {
                            logd(TAG, "doLoadModules put net:$netFlag instance:$instance")
                            pair = Pair(netFlag, (instance as Manager))
                        }
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pair
    }

    /**
     * 实例化类
     * @param className 类的完整名称
     * @return 类的实例
     */
    private fun instanceFromName(className: String): Any? {
        return instanceFromClass(classFromName(className))
    }

    /**
     * 实例化类
     * @param clazz 类的Class实例
     * @return 类的实例
     */
    private fun instanceFromClass(clazz: Class<*>?) = try {
        // getConstructor finds only a public no-argument constructor. A class without one throws,
        // and the exception is caught below.
        clazz?.getConstructor()?.apply { isAccessible = true }?.newInstance()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    /**
     * 获取完整类名的类的Class实例
     * @param className 类的完整名称
     * @return 类的Class实例
     */
    private fun classFromName(className: String) = try {
        Class.forName(className)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /**
     * 校验实例是否有效
     * @param obj Object 需要校验的实例
     * @return Boolean 是否合法
     */
    private fun isInstanceSupported(obj: Any?) =
        obj?.javaClass?.isInterface?.not() ?: false && obj is Manager

    /**
     * 校验接口合法性
     */
    private fun isInterfaceSupported(interfaceName: String) = interfaceName in interfaceList

}
