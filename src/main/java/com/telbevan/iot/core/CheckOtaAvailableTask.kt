/*
 * Checks a device list for firmware updates and turns each usable result into one OTA session per
 * device. Devices are grouped by check parameter in a GlobalScope coroutine, which is awaited, and
 * the non-null keys go to deviceManager.checkOta. Its success callback maps each usable result
 * back to its device group and records one session per device in impl.otaSessionList. It then
 * reports results, pushes remote sessions and downloads local ones. The failure callback passes
 * the error code to onFinish, and both callbacks clear impl.checking.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.OtaCheckResult
import com.telbevan.iot.api.OtaMode
import com.telbevan.iot.api.OtaSession
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.https.bean.OtaCheckResultListBean
import com.telbevan.iot.library.log.logd
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import java.util.UUID

class CheckOtaAvailableTask(private val impl: IotOtaHandlerImpl,
                            private val deviceList: List<DeviceListBean>,
                            private val onResult: (List<OtaCheckResult>) -> Unit,
                            private val onFinish: ((Int) -> Unit)?) {

    suspend fun run() {

        val deferred = GlobalScope.async {
            impl.groupDevicesByOtaCheckParam(deviceList)
        }
        val groupedDevices = deferred.await()

        // Null keys are dropped, so devices grouped under a null parameter are never checked.
        val otaCheckParamList = groupedDevices.keys.filterNotNull()
        impl.deviceManager.checkOta(otaCheckParamList, { otaCheckResultList ->

            // 检查OTA的结果回调
            logd(impl.TAG, "otaCheckResultList:$otaCheckResultList")

            impl.checking.set(false)

            val retOtaCheckResults = mutableListOf<OtaCheckResult>()

            // A result is usable only with sessionId, newVersion and a url or urlBundles; for
            // example, url null with urlBundles set still passes.
            val availableList = otaCheckResultList.filter {
                it.sessionId != null && it.newVersion != null
                    && !(it.url == null && it.urlBundles == null)
            }
            logd(impl.TAG, "availableList :${availableList.size}")

            val otaSessions = mutableListOf<OtaSession>()
            val toDownloadList = mutableListOf<OtaCheckResultListBean>()

            //find the mode and device
            availableList.forEach { availableOtaInfo ->

                logd(impl.TAG, "availableOtaInfo :$availableOtaInfo")

                // Results are matched to the sent parameters by sessionId, and a result that
                // matches none is skipped.
                val toCheckOtaParam = otaCheckParamList.firstOrNull { param ->
                    param.sessionId == availableOtaInfo.sessionId
                }

                logd(impl.TAG, "toCheckOtaParam :$toCheckOtaParam")

                if (toCheckOtaParam != null) {
                    val toCheckDeviceList = groupedDevices.entries.firstOrNull { entry ->
                        entry.key == toCheckOtaParam
                    }?.value

                    // Each device in the group yields one result, with a fresh random sessionId
                    // rather than the server's, plus one session; deviceId!! throws for a device
                    // without an id.
                    toCheckDeviceList?.forEach { bean ->
                        var mode: OtaMode
                        val netFlag: NetFlag
                        var currentVersion: String?
                        val newOtaCheckResult = OtaCheckResult(
                            deviceId = bean.deviceId!!,
                            sessionId = UUID.randomUUID().toString(),
                            newVersion = availableOtaInfo.newVersion!!,
                            description = availableOtaInfo.description)

                        // Gateways always update remotely over WAN and report wifiSwVersion; other
                        // devices update remotely only when networkFlags include WAN.
                        if (bean.type == DeviceType.GATEWAY.name) {
                            mode = OtaMode.DO_ON_REMOTE
                            netFlag = NetFlag.WAN
                            currentVersion = bean.deviceInfo?.wifiSwVersion
                        } else {
                            netFlag = NetFlag.fromFlag(bean.networkFlags)
                            currentVersion = bean.deviceInfo?.swVersion
                            mode = if (NetFlag.isNetSp(bean.networkFlags, NetFlag.WAN)) {
                                OtaMode.DO_ON_REMOTE
                            } else {
                                toDownloadList.add(availableOtaInfo)
                                OtaMode.DOWNLOAD_THEN_ON_LOCAL
                            }
                        }

                        val newOtaSession = OtaSession(deviceId = bean.deviceId!!,
                                mode = mode,
                                netFlag = netFlag,
                                url = availableOtaInfo.url,
                                urlBundles = availableOtaInfo.urlBundles,
                                currentVersion = currentVersion,
                                newVersion = newOtaCheckResult.newVersion)

                        // Replacing any earlier session keeps at most one entry per deviceId in
                        // the shared list.
                        val session = impl.otaSessionList.find {
                            it.deviceId == newOtaSession.deviceId
                        }

                        if (session != null) {
                            logd(impl.TAG, "checkOtaAvailable  remove session:$session")
                            impl.otaSessionList.remove(session)
                        }

                        logd(impl.TAG, "checkOtaAvailable  newOtaSession:$newOtaSession")
                        impl.otaSessionList.add(newOtaSession)
                        otaSessions.add(newOtaSession)
                        retOtaCheckResults.add(newOtaCheckResult)
                    }
                }
            }

            // Called before pushing or downloading, with an empty list when nothing was usable.
            onResult(retOtaCheckResults)

            // 推送下载地址
            val pushableOtaSessions = otaSessions.filter {
                (it.mode == OtaMode.DO_ON_REMOTE) && (it.url != null || it.urlBundles != null)
            }

            // Only remote-mode sessions that carry a url or urlBundles are pushed; local-mode
            // devices rely on the downloads below.
            impl.doPushOtaInfo(pushableOtaSessions)

            // 下载本地文件
            impl.doDownloadOtaFiles(toDownloadList)

        }, { code, _ ->
            // 检查固件更新失败
            onFinish?.invoke(code)
            // onFinish is invoked only on this failure path.
            impl.checking.set(false)
        })
    }
}
