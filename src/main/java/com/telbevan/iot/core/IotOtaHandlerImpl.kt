/*
 * Coordinates firmware OTA upgrades across the network managers held by IotManagerImpl, keeping
 * OtaSession objects in otaSessionList and looking them up by deviceId. init routes each manager's
 * OTA callbacks into onInnerOtaState, and checkOtaAvailable clears the sessions and launches a
 * CheckOtaAvailableTask. Package downloads report through downloadListener, which matches sessions
 * by url. startOta then picks a path by session mode: push bytes locally, start a remote upgrade,
 * or push url and version over WAN. onOtaState updates the device's OtaStateBean, drops finished
 * sessions, uploads the new version and notifies listeners; init must run first because context is
 * lateinit.
 */
package com.telbevan.iot.core

import android.content.Context
import com.telbevan.iot.api.DeviceManager
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.IotOtaHandler
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.OtaCheckResult
import com.telbevan.iot.api.OtaHandler
import com.telbevan.iot.api.OtaMode
import com.telbevan.iot.api.OtaSession
import com.telbevan.iot.api.OtaState
import com.telbevan.iot.api.RemoteOtaHandler
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.OtaStateBean
import com.telbevan.iot.api.https.bean.OtaCheckListBean
import com.telbevan.iot.api.https.bean.OtaCheckResultListBean
import com.telbevan.iot.https.DeviceManagerImpl
import com.telbevan.iot.https.downloader.DownloadMeta
import com.telbevan.iot.https.downloader.DownloadStatus
import com.telbevan.iot.https.downloader.DownloaderImpl
import com.telbevan.iot.library.log.logd
import java.io.File
import java.io.FileInputStream
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * OTA业务处理类
 */
class IotOtaHandlerImpl(private val manager: IotManagerImpl) : IotOtaHandler {
    /**
     * Assigned by init; parentFile and deviceManager read it, so using them before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    internal val TAG = "IotOtaHandlerImpl"
    /**
     * Built lazily from whatever context is set at first use; a later init with another context
     * does not rebuild it.
     */
    internal val deviceManager: DeviceManager by lazy { // 用于"http"请求
        DeviceManagerImpl(context)
    }

    private val downloader: DownloaderImpl by lazy {
        DownloaderImpl()
    }
    /**
     * Lookups use firstOrNull on deviceId, so the first session for a device is the one acted on.
     * checkOtaAvailable empties it, and onOtaState removes sessions when they finish.
     */
    internal val otaSessionList = ArrayList<OtaSession>()
    /**
     * Fed only by onOtaState, which passes a copy of extData that may include totalTime.
     */
    private val listenerList = ArrayList<(deviceId: String, otaState: OtaState, progress: Int?, extData: Map<String, Any?>?) -> Unit>()

    private val otaListener: (deviceId: String, state: Int, progress: Int?, extData: Map<String, Any?>?) -> Unit = { _, _, _, _ -> }

    /**
     * Set by checkOtaAvailable before its task launches, so a second check during a running one
     * returns false; release resets it.
     */
    internal var checking: AtomicBoolean = AtomicBoolean(false)

    private var inited = false

    override fun init(context: Context) {
        // context is replaced even on a repeated call, but the handler wiring below runs only once
        // per init/release cycle.
        this.context = context
        if (inited) return
        inited = true
        // Each manager's handler is initialised and given a listener that tags its callbacks with
        // the map key, so onInnerOtaState knows which network reported the state.
        manager.managerMapList.forEach { (flag, netManager) ->
            netManager.otaHandler?.init(context)
            // 各组件回调的OTA状态统一转给onInnerOtaState处理
            netManager.otaHandler?.addOtaListener { deviceId, state, progress, extData ->
                onInnerOtaState(flag, netManager.otaHandler, deviceId, state, progress, extData)
            }
        }
    }

    /**
     * Clears listeners and releases handlers but leaves otaSessionList as is; resetting inited
     * lets the next init attach fresh callbacks.
     */
    override fun release() {
        checking.set(false)
        inited = false
        listenerList.clear()
        manager.managerMapList.forEach { (_, netManager) ->
            netManager.otaHandler?.release()
        }
    }
    
    /**
     * Converts a handler's raw int state with OtaState.fromState and either creates a session for
     * an unknown device or updates the existing one, then forwards through onOtaState.
     */
    internal fun onInnerOtaState(netFlag: NetFlag, handler: OtaHandler?, deviceId: String, otaState: Int, progress: Int?, extData: Map<String, Any?>?) {
        logd(TAG, "onInnerOtaState $deviceId ${OtaState.fromState(otaState)} $progress $extData")
        val session = otaSessionList.firstOrNull { deviceId == it.deviceId }
        var currentVersion: String? = null
        // A present but non-String or null value makes the cast throw; the exception is caught and
        // currentVersion stays null.
        if (extData?.containsKey("swVersion") == true) {
            try {
                currentVersion = extData["swVersion"] as String
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        var newVersion: String? = null
        if (extData?.containsKey("newVersion") == true) {
            try {
                newVersion = extData["newVersion"] as String
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A device with no session still gets one, with a mode taken from the handler type:
        // RemoteOtaHandler gives SELF_CHECK_THEN_ON_REMOTE, anything else DOWNLOAD_THEN_ON_LOCAL.
        if (session == null) {
            // 没有该设备的会话，新建一个
            val localSession = OtaSession(deviceId,
                if (handler is RemoteOtaHandler) OtaMode.SELF_CHECK_THEN_ON_REMOTE else OtaMode.DOWNLOAD_THEN_ON_LOCAL,
                netFlag,
                OtaState.fromState(otaState),
                url = null,
                currentVersion = currentVersion,
                newVersion = newVersion)

            // 移除相同deviceId的会话
            val tempList = otaSessionList.filter { localSession.deviceId == it.deviceId }
            tempList.firstOrNull()?.let {
                logd(TAG, "onInnerOtaState remove session:$it")
                otaSessionList.remove(it)
            }
            otaSessionList.add(localSession)
            // finish is true only for SUCCESS, which makes onOtaState remove the session and store
            // newVersion on the device.
            onOtaState(localSession, localSession.state, localSession.state == OtaState.SUCCESS, progress, extData)
        }  else {
            // Versions are overwritten only when extData carried them, so earlier values survive a
            // bare progress update.
            session.state = OtaState.fromState(otaState)
            currentVersion?.let { session.currentVersion = it }
            newVersion?.let { session.newVersion = it }
            onOtaState(session, session.state, session.state == OtaState.SUCCESS, progress, extData)
        }
    }
    
    override fun addOtaListener(listener: (deviceId: String, otaState: OtaState, progress: Int?, extData: Map<String, Any?>?) -> Unit) {
        listenerList.add(listener)
    }

    override fun removeOtaListener(listener: (deviceId: String, otaState: OtaState, progress: Int?, extData: Map<String, Any?>?) -> Unit) {
        listenerList.remove(listener)
    }

    /**
     * Sessions are matched by package url, so all devices sharing one url move together; for
     * example, two sensors on the same url both get DOWNLOADING with the same progress value.
     */
    private val downloadListener: (DownloadMeta, Int, Int?) -> Unit = { meta, status, progress ->
        logd(TAG, "downloadListener data:$meta status:$status progress:$progress")
        logd(TAG, "downloadListener otaSessionList:${otaSessionList.toString()}")
        val resultSessionList = otaSessionList.filter { meta.url == it.url }
        val downloadStatus = DownloadStatus.fromStatus(status)
        logd(TAG, "downloadListener downloadStatus:$downloadStatus resultSessionList:$resultSessionList ")
        when (downloadStatus) {
            DownloadStatus.UNKNOWN -> resultSessionList?.forEach {
                onOtaState(it, OtaState.NOT_READY)
            }
            DownloadStatus.IDLE, DownloadStatus.PENDING -> resultSessionList?.forEach {
                onOtaState(it, OtaState.PREPARING)
            }
            DownloadStatus.RUNNING -> resultSessionList?.forEach {
                onOtaState(it, OtaState.DOWNLOADING, progress = progress)
            }
            // The stored fileName is what DOWNLOAD_THEN_ON_LOCAL later reads from parentFile;
            // READY is the state doStartOta requires.
            DownloadStatus.COMPLETED -> resultSessionList?.forEach {
                // 升级包文件下载成功
                it.fileName = meta.fileName
                onOtaState(it, OtaState.READY)
            }
            // Sessions are removed before DOWNLOAD_ERROR is reported, so startOta for those
            // devices returns false until a new check creates sessions.
            DownloadStatus.ERROR -> {
                resultSessionList?.forEach {
                    logd(TAG, "downloadListener remove session:$it")
                    otaSessionList.remove(it)
                    onOtaState(it, OtaState.DOWNLOAD_ERROR)
                }
            }
        }
    }

    /**
     * Returns true only when a background check was launched. onFinish receives DeviceNotFound
     * when none of the ids match a known device.
     */
    override fun checkOtaAvailable(deviceIds: List<String>, extParam: Map<String, Any?>?, onResult: (List<OtaCheckResult>) -> Unit, onFinish: ((Int) -> Unit)?): Boolean {
        if (checking.get()) return false

        // Runs before the device filter, so even a call that finds no devices discards all
        // existing sessions.
        otaSessionList.clear()

        val deviceList = manager.deviceList.filter { deviceIds.contains(it.deviceId) }
        if (deviceList.isEmpty()) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return false
        }
        checking.set(true)

        GlobalScope.launch {
            // 从服务端同步升级包和升级包信息
            CheckOtaAvailableTask(this@IotOtaHandlerImpl, deviceList, onResult, onFinish).run()
        }
        return true
    }

    /**
     * Two paths: when map has a ByteArray under otaData and a String under newVersion, a fresh
     * DO_ON_LOCAL session is built from them; otherwise the session created by a check is reused.
     */
    override fun startOta(deviceId: String, map: Map<String, Any?>): Boolean {
        val device = manager.deviceList.firstOrNull { deviceId == it.deviceId } ?: return false
        // Wrong-typed entries throw in the cast, are caught and become null, so they fall through
        // to the reuse path.
        val fileData: ByteArray? = try {
            if (map.containsKey("otaData")) map["otaData"] as ByteArray else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val url: String? = try {
            if (map.containsKey("url")) map["url"] as String else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val newVersion: String? = try {
            if (map.containsKey("newVersion")) map["newVersion"] as String else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val swVersion: String? = try {
            if (map.containsKey("swVersion")) map["swVersion"] as String else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (fileData != null && newVersion != null) {
            val session = OtaSession(deviceId,
                OtaMode.DO_ON_LOCAL,
                NetFlag.fromFlag(device.networkFlags),
                url = null,
                newVersion = newVersion,
                otaData = fileData)
            otaSessionList.remove(session)
            otaSessionList.add(session)
            return doStartOta(session)
        }
        // No session or a finished one gives false without any state callback.
        val session = otaSessionList.firstOrNull { deviceId == it.deviceId } ?: return false
        if (session.finished) {
            return false
        }
        return doStartOta(session)
    }

    /**
     * Only local modes are forwarded to the handler of the session's network; remote-mode, missing
     * or finished sessions are left untouched.
     */
    override fun stopOta(deviceId: String, map: Map<String, Any?>) {
        // 退出OTA
        val session = otaSessionList.firstOrNull { it.deviceId == deviceId }
        if (session == null || session.finished) {
            return
        }
        if (session.mode == OtaMode.DO_ON_LOCAL || session.mode == OtaMode.DOWNLOAD_THEN_ON_LOCAL) {
            val handler = manager.getManager(session.netFlag)?.otaHandler
            handler?.stopOta(deviceId)
        }
    }

    /**
     * Dispatches on session mode; returns true only when a local start was issued, a remote start
     * was requested or a WAN push was launched.
     */
    private fun doStartOta(session: OtaSession, extParam: Map<String, Any?>? = null): Boolean {
        logd(TAG, "doStartOta session:$session")
        // Set only if absent; doStartLocalOta and doStartRemoteOta overwrite it when a start
        // actually proceeds.
        if (session.startTime == null) {
            session.startTime = System.currentTimeMillis()
        }
        // The handler comes from the session's netFlag; with none the session is reported
        // NOT_SUPPORTED.
        val ota = manager.getManager(session.netFlag)?.otaHandler
        if (ota == null) {
            onOtaState(session, OtaState.NOT_SUPPORTED)
            return false
        }
        if (session.finished) {
            return false
        }
        when (session.mode) { // 根据不同mode做不同处理
            OtaMode.DO_ON_LOCAL -> {
                // 本地升级
                return doStartLocalOta(session, ota)
            }
            
            OtaMode.DO_ON_REMOTE -> {
                // Re-emitting the current state lets listeners see why the start was refused.
                if (session.state != OtaState.READY) { //  仅处于升级包下载成功状态下的ota会话才可发起
                    onOtaState(session, session.state)
                    return false
                }
                return doStartRemoteOta(session, ota)
            }
            
            OtaMode.DOWNLOAD_THEN_ON_LOCAL -> {
                if (session.state != OtaState.READY) {
                    onOtaState(session, session.state)
                    return false
                }
                if (session.fileName == null) {
                    onOtaState(session, OtaState.NOT_READY)
                    return false
                }
                // The whole downloaded package is loaded into memory before the local push.
                session.otaData = readFileToByteArray(parentFile.path, session.fileName!!)
                if (session.otaData == null) {
                    onOtaState(session, OtaState.READ_FILE_ERROR)
                    return false
                }
                return doStartLocalOta(session, ota, extParam)
                
            }
            
            // Uses the WAN manager's handler regardless of the session's own netFlag; the lookup
            // above only gates on a handler existing.
            OtaMode.DIRECT_PUSH_ON_REMOTE -> {
                return doPushOtaInfo(listOf(session))
            }
            
            // These modes do nothing here and the method returns false.
            OtaMode.SELF_CHECK_THEN_ON_REMOTE, OtaMode.NONE -> {
                // 待定
            }
            
        }
        return false
    }

    /**
     * Allows one local OTA at a time: any local-mode session in an inProgress state, including
     * this one, blocks the start with false and no callback.
     */
    private fun doStartLocalOta(session: OtaSession, otaHandler: OtaHandler, extParam: Map<String, Any?>? = null): Boolean {
        // 自行升级，升级前先判断是否有本地OTA正在进行
        val tempList = otaSessionList.filter {
            (it.mode == OtaMode.DOWNLOAD_THEN_ON_LOCAL || it.mode == OtaMode.DO_ON_LOCAL) && it.state.inProgress
        }
        if (tempList.isNotEmpty()) return false
        
        session.startTime = System.currentTimeMillis()
        // An Int connectionPriority in extParam is applied before the transfer; a non-Int value is
        // caught and ignored.
        extParam?.let {
            if (it.containsKey("connectionPriority")) {
                val priority: Int? = try {
                    it["connectionPriority"] as Int
                } catch (e: Exception) {
                    e.printStackTrace()
                   null
                }
                priority?.let {
                    otaHandler.requestConnectionPriority(priority)
                }
            }
        }
        // otaData is non-null here: DO_ON_LOCAL sessions are built with it and
        // DOWNLOAD_THEN_ON_LOCAL loads and checks it first.
        otaHandler.startOta(session.deviceId, session.otaData!!)
        return true
    }

    private fun doStartRemoteOta(session: OtaSession, otaHandler: OtaHandler): Boolean {
        if (otaHandler is RemoteOtaHandler) {
            session.startTime = System.currentTimeMillis()
            // url and newVersion must be non-null or the !! throws. onStart reports READY;
            // onStartFailed reports FAIL for any code except FinishStates.Finish.
            otaHandler.startRemoteOta(session.deviceId, mapOf(Pair("url", session.url!!), Pair("newVersion", session.newVersion!!)),
                onStart = {
                    onOtaState(session, OtaState.READY)
                },
                onStartFailed = {
                    if (it != FinishStates.Finish.state) {
                        onOtaState(session, OtaState.FAIL)
                    }
                })
        } else {
            onOtaState(session, OtaState.NOT_SUPPORTED, extData = mapOf("message" to "OtaHandler is not RemoteOtaHandler!"))
            return false
        }
        return true
    }
    
    /**
     * Recomputed on each access: the external cache dir, or the internal cache dir when that is
     * null, plus an ota subdirectory, shared by downloads and reads.
     */
    private val parentFile: File
        get() {
            val parentPath = context.externalCacheDir ?: context.cacheDir
            return File(parentPath, "ota")
        }
    
    /**
     * Returns null for a missing file, a directory or any I/O exception; the stream is closed in
     * finally on every path.
     */
    private fun readFileToByteArray(filePath: String, fileName: String): ByteArray? {
        var stream: FileInputStream? = null
        return try {
            val file = File("$filePath/$fileName")
            if (!file.exists() || file.isDirectory) {
                return null
            }
            stream = FileInputStream(file)
            // Buffer size comes from available() and is filled by a single read call.
            val fileData = ByteArray(stream.available())
            stream.read(fileData)
            fileData
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            stream?.close()
        }
    }

    // 下载升级包资源
    internal fun doDownloadOtaFiles(toDownloadList: List<OtaCheckResultListBean>) {
        // Empty input returns before the downloader is touched.
        logd(TAG, "doDownloadOtaFiles toDownloadList:$toDownloadList")
        if (toDownloadList.isEmpty()) {
            return
        }
        val downloadMetaList = ArrayList<DownloadMeta>()
        toDownloadList.forEach {
            // Every entry must carry a url, or the !! throws; files go to parentFile, where
            // doStartOta later reads them.
            downloadMetaList.add(DownloadMeta(it.url!!, parentFile.path))
        }
        logd(TAG, "doDownloadOtaFiles downloadMetaList:$downloadMetaList")
        downloader.apply {
            // Download progress and results reach sessions only through downloadListener.
            addListener(downloadListener)
        }
        // fileReady is only logged; session updates depend on downloadListener callbacks.
        val fileReady = downloader.downloadList(downloadMetaList, parentFile.path)
        logd(TAG, "doDownloadOtaFiles fileReady:$fileReady")
    }

    // 通过WAN的远端OTA处理器推送url和版本号给待升级设备
    internal fun doPushOtaInfo(sessionList: List<OtaSession>): Boolean {
        // Requires a connected WAN manager whose handler is a RemoteOtaHandler; otherwise every
        // session gets DISCONNECTED or NOT_SUPPORTED and false is returned.
        if (sessionList.isEmpty()) {
            return false
        }
        logd(TAG, "doPushOtaInfo : $sessionList")
        
        if (manager.getManager(NetFlag.WAN)?.connected != true) {
            sessionList.forEach {
                onOtaState(it, OtaState.DISCONNECTED)
            }
            return false
        }
        logd(TAG, "doPushOtaInfo :otaHandler ")
        val otaHandler = manager.getManager(NetFlag.WAN)?.otaHandler
        if (otaHandler !is RemoteOtaHandler) {
            sessionList.forEach {
                onOtaState(it, OtaState.NOT_SUPPORTED)
            }
            return false
        }
        logd(TAG, "doPushOtaInfo :launch ")
        // true means the push coroutine was launched, not that pushOtaInfo succeeded.
        GlobalScope.launch {
            pushOtaInfo(this@IotOtaHandlerImpl, sessionList, otaHandler)
        }
        return true
    }

    /**
     * Funnel for state changes: sets session.state, mirrors it into the matching device's
     * OtaStateBean, handles finish, then calls every listener.
     */
    internal fun onOtaState(session: OtaSession, otaState: OtaState, finish: Boolean = false, progress: Int? = null, extData: Map<String, Any?>? = null) {
        logd(TAG, "onOtaState session:$session otaState:$otaState finish:$finish progress:$progress extData:$extData")
        session.state = otaState
        // 更新对应设备实例的OTA状态
        val device = manager.deviceList.firstOrNull { it.deviceId == session.deviceId }
        device?.run {
            if (this.otaState == null) {
                this.otaState = OtaStateBean()
            }
            this.otaState?.state = otaState.name
            progress?.let {
                this.otaState?.progress = it
            }
            session.newVersion?.let {
                this.otaState?.newVersion = it
            }
            session.currentVersion?.let {
                this.otaState?.swVersion = it
            }
            // A String newVersion in extData overrides the session's value in the bean;
            // description is copied only when it is a String.
            if (extData?.containsKey("newVersion") == true && extData["newVersion"] is String) {
                this.otaState?.newVersion = extData["newVersion"] as String
            }
            if (extData?.containsKey("description") == true && extData["description"] is String) {
                this.otaState?.description = extData["description"] as String
            }
        }
        // Copying extData lets totalTime be added without changing the caller's map.
        val ext: HashMap<String, Any?> = if (extData == null) {
            HashMap()
        } else {
            HashMap(extData)
        }
        // On finish the session is removed and the device's version is set to session.newVersion,
        // wifiSwVersion for gateways and swVersion for others, then uploaded.
        if (finish) {
            session.finishTime = System.currentTimeMillis()
            ext["totalTime"] = session.getTotalTime()
            logd(TAG, "onOtaState remove session:$session")
            otaSessionList.remove(session)
            // 升级结束，更新设备版本号
            device?.run {
                if (type == DeviceType.GATEWAY.name) {
                    deviceInfo?.wifiSwVersion = session.newVersion
                } else {
                    deviceInfo?.swVersion = session.newVersion
                }
                manager.uploadDevices(listOf(this))
            }
        }
        listenerList.forEach { it(session.deviceId, otaState, progress, ext) }
    }

    /**
     * Groups devices by module class, manufacturerId, hardware model, modelId and current version,
     * using wifi fields for gateways. Each leaf gets a random UUID key, so keys never collide; for
     * example three identical sensors plus one gateway yield two entries.
     */
    internal fun groupDevicesByOtaCheckParam(devices: List<DeviceListBean>): Map<OtaCheckListBean, List<DeviceListBean>> {
        val groupDevicesByOtaCheckParam = HashMap<OtaCheckListBean, List<DeviceListBean>>()
        devices.groupBy { if (it.type == DeviceType.GATEWAY.name) DeviceType.GATEWAY.name else "others" } // 按模块类型分组
            .forEach { (type, list) ->
                list.groupBy { it.deviceInfo?.manufacturerId } // 厂商ID
                    .forEach { (manufacturerId, list) ->
                        list.groupBy { if (type == DeviceType.GATEWAY.name) it.deviceInfo?.wifiHwModel else it.deviceInfo?.hwModel } // 硬件模块型号
                            .forEach { (hwModel, list) ->
                                list.groupBy { it.deviceInfo?.modelId } // 模组型号ID
                                    .forEach { (modelId, list) ->
                                        list.groupBy { if (type == DeviceType.GATEWAY.name) it.deviceInfo?.wifiSwVersion else it.deviceInfo?.swVersion } // 当前刷机版本号
                                            .forEach { (swVersion, list) ->
                                                OtaCheckListBean(UUID.randomUUID().toString(), manufacturerId, null, null, modelId, hwModel, swVersion).let { groupDevicesByOtaCheckParam[it] = list }
                                            }
                                    }
                            }
                    }
            }
        return groupDevicesByOtaCheckParam
    }
}
