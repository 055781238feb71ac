/*
 * Pushes OTA download information to a list of devices. It gives CommonControlTask the device ids
 * and a single DownloadOtaFile execution built from extParam. The url, the version texts, the
 * description and the url bundles are all optional keys.
 */
package com.telbevan.iot.ext.mqtt.task

import com.telbevan.iot.api.Commands
import com.telbevan.iot.api.bean.ExecutionListBean
import com.telbevan.iot.api.bean.ParamsBean
import com.telbevan.iot.api.https.bean.UrlBundleBean

class PushRemoteOtaInfoTask(
        routingKey: String,
        val deviceIdList: List<DeviceId>,
        val extParam: Map<String, Any>,
        onResult: ((List<DeviceId>) -> Unit)? = null,
        onFinish: ((Int) -> Unit)? = null,
        timeoutMillis: Long? = null
) : CommonControlTask(routingKey, onResult, onFinish, timeoutMillis) {

    override fun getDeviceIds(): List<DeviceId> = deviceIdList

    /**
     * Returns no entries; the OTA command comes from getExecutionListBean.
     */
    override fun getExecutionListBeanList(): List<ExecutionListBean> = listOf()
    override fun getExecutionListBean(): ExecutionListBean? = try {


            // An absent key gives null. A key that is present but holds a null or non-String value
            // makes the cast throw, and the whole method then returns null.
            val url = if (extParam.containsKey("url")) extParam["url"] as String else null
            val version = if (extParam.containsKey("newVersion")) extParam["newVersion"] as String else null
            val swVersion = if (extParam.containsKey("swVersion")) extParam["swVersion"] as String else null
            val description = if (extParam.containsKey("description")) extParam["description"] as String else null
            // Only the list itself is cast-checked; the types of its elements are not.
            val urlBundles = if (extParam.containsKey("urlBundles")) extParam["urlBundles"] as List<UrlBundleBean> else null

            ExecutionListBean(
                    command = Commands.DownloadOtaFile.name,
                    params = ParamsBean(
                            url = url,
                            urlBundles = urlBundles,
                            swVersion = swVersion,
                            newVersion = version,
                            description = description
                    )
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }


}
