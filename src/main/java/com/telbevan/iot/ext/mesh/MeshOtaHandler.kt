/*
 * Runs a firmware update for one mesh device. startOta registers one event listener on the Telink
 * context, then either uses the current connection or scans for the device. Bluetooth status
 * events then drive the run: connect, then login, then a state query, then a set-mode command, and
 * finally MeshBasic.startOta. The handler's posted tasks act as timeouts, and each notification
 * reply cancels the task it matches. mode, connectRetry and isConnecting are shared by all
 * callbacks. Every state change reaches the registered lambdas as a device id, a state code, a
 * progress value and extra data.
 */
package com.telbevan.iot.ext.mesh

import android.content.Context
import android.os.Build
import android.os.Handler
import android.util.Log
import com.telbevan.iot.api.OtaHandler
import com.telbevan.iot.api.OtaState
import com.telbevan.iot.library.log.logd
import com.telbevan.meshlibtelink.BtState
import com.telbevan.meshlibtelink.MeshBasic
import com.telbevan.meshlibtelink.TelinkLightService
import com.telink.bluetooth.LeBluetooth
import com.telink.bluetooth.TelinkLog
import com.telink.bluetooth.event.DeviceEvent
import com.telink.bluetooth.event.LeScanEvent
import com.telink.bluetooth.event.MeshEvent
import com.telink.bluetooth.event.NotificationEvent
import com.telink.bluetooth.light.DeviceInfo
import com.telink.bluetooth.light.NotificationInfo
import com.telink.bluetooth.light.OtaDeviceInfo
import com.telink.util.Event
import com.telink.util.EventListener
import java.lang.ref.WeakReference
import java.util.HashSet

/**
 * One instance handles one run at a time, for the single device stored in deviceId.
 */
class MeshOtaHandler(val manager: MeshManager) : OtaHandler {
    private val TAG: String = "MeshOtaHandler"
    /**
     * Holds the last state pushed to listeners. The finish path sets it back to IDLE.
     */
    private var otaState: OtaState = OtaState.IDLE
    /**
     * Compared with convertMacToId output, so it only matches a scanned or connected device if it
     * is stored as lowercase without colons.
     */
    private var deviceId: String = ""
    /**
     * Assigned in startOta before any path can reach doStartOTA, which reads it.
     */
    private lateinit var otaData: ByteArray

    /**
     * Set by requestConnectionPriority and applied again in doStartOTA just before the transfer
     * starts.
     */
    private var priority: Int? = null

    /**
     * isOtaRunning counts any mode other than IDLE and COMPLETE as running.
     */
    private val MODE_IDLE = 0x01
    private val MODE_OTA = 0x02
    private val MODE_MESH_OTA = 0x04
    private val MODE_CONTINUE_MESH_OTA = 0x08
    private val MODE_COMPLETE = 0x10
    /**
     * Counts scan attempts. startOta sets it to 1, and each retry raises it while it is below 3. A
     * failure seen at 3 ends the run with TIMEOUT, so there are at most three scans.
     */
    private var connectRetry = 0
    private val ConnectRetryMax: Int = 3

    /**
     * While true, onLeScan posts no new connect. A logout that arrives while it is true is treated
     * as a failed connection attempt.
     */
    private var isConnecting: Boolean = false
    /**
     * Stops a repeated completion status from reporting SUCCESS twice.
     */
    private var isUpdateSuc: Boolean = false

    /**
     * init must run before startOta, because getBtState reads this reference and uses !! on it.
     */
    private lateinit var contextRef : WeakReference<Context>
    private var mode: Int = MODE_IDLE

    private var btState: BtState? = null
    /**
     * Creates the BtState on first use. It throws if init never ran or if the Context has been
     * collected.
     */
    private fun getBtState() : BtState?{
        if(btState == null){
            btState = BtState(contextRef.get()!!)
        }
        return btState
    }

    internal val isOtaRunning get() = mode != MODE_IDLE && mode != MODE_COMPLETE

    override val state: OtaState
        get() = otaState

    /**
     * A HashSet, so adding the same lambda instance twice keeps one entry, and removal needs that
     * same instance.
     */
    private val otaStateListenerList = HashSet<(String, Int, Int, Map<String, Any?>) -> Unit>()
    override fun addOtaListener(onState: ((String, Int, Int, Map<String, Any?>) -> Unit)?) {
        if (onState != null) {
            otaStateListenerList.add(onState)
        }
    }

    override fun removeOtaListener(onState: ((String, Int, Int, Map<String, Any?>) -> Unit)?) {
        if (onState != null) {
            otaStateListenerList.remove(onState)
        }
    }

    /**
     * Applies the priority now and keeps it for the next transfer. It returns MeshBasic's result.
     */
    override fun requestConnectionPriority(priority: Int): Boolean {
        this.priority = priority
        return MeshBasic.requestConnectionPriority(priority)
    }

    /**
     * Registers the same eventListener for six event types. startOta calls removeListeners just
     * before, which drops eventListener in one call.
     */
    private fun addListeners() {
        MeshBasic.telinkContext.addEventListener(MeshEvent.ERROR, eventListener)
        MeshBasic.telinkContext.addEventListener(
            DeviceEvent.STATUS_CHANGED,
            eventListener
        )
        MeshBasic.telinkContext
            .addEventListener(NotificationEvent.GET_DEVICE_STATE, eventListener)

        MeshBasic.telinkContext.addEventListener(LeScanEvent.LE_SCAN, eventListener)
        MeshBasic.telinkContext
            .addEventListener(LeScanEvent.LE_SCAN_COMPLETED, eventListener)
        MeshBasic.telinkContext
            .addEventListener(LeScanEvent.LE_SCAN_TIMEOUT, eventListener)

        // The change callback is empty, so Bluetooth being turned off is only noticed in the
        // logout branch of onDeviceStatusChanged.
        getBtState()?.onStateChange = {

        }
    }

    private fun removeListeners() {
        MeshBasic.telinkContext.removeEventListener(eventListener)
    }

    private fun removeOtaListeners() {
        otaStateListenerList.clear()
    }

    /**
     * Results arrive as LE_SCAN events. Scan completion and scan timeout both go to onScanTimeout,
     * which decides whether to retry.
     */
    private fun startScan() {
        logd(TAG, "startScan: meshName:")
        MeshBasic.startScan(
            null,
            true,
            1000,
            10
        )
    }

    /**
     * A null connected id becomes "", which never matches a non-empty deviceId.
     */
    private fun isDeviceConnected(deviceId: String) = convertMacToId(MeshBasic.getConnectedDeviceId()) == deviceId

    private fun isDeviceConnectedByMac(macAddress : String) = convertMacToId(MeshBasic.getConnectedDeviceId()) == convertMacToId(macAddress)

    /**
     * For example, "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff", and null becomes "".
     */
    private fun convertMacToId(macAddress: String?): String {
        return macAddress?.replace(":", "")?.lowercase() ?: ""
    }
    /**
     * If a different device is connected, it disconnects and posts the connect 1000 ms later.
     * isConnecting is set at once, so scan hits during that delay post no second connect. If the
     * target is already connected, it goes straight to doStartOTA and skips login and the state
     * query.
     */
    private fun connectDevice(macAddress: String) {
        logd(TAG, "connectDevice: mac:${macAddress}")
        if(!isDeviceConnectedByMac(macAddress)){
            TelinkLightService.Instance().disconnect()
            mHandler.postDelayed(
                object : Runnable {
                    override fun run() {
                        logd(TAG, "connectDevice: do connect mac:${macAddress}")
                        TelinkLightService.Instance().connect(macAddress, 10)
                    }
                },1000)
            isConnecting = true
        }else{
            isConnecting = false
            doStartOTA()
        }
    }

    /**
     * A successful login is reported as status 3, which then starts the notification and
     * state-query steps.
     */
    private fun login(){
        logd(TAG, "login")
        MeshBasic.login()
    }



    /**
     * This returns false while another run is going, or for an unknown deviceId or empty data.
     * Otherwise it returns true, and all progress and results reach the caller through the
     * listeners.
     */
    override fun startOta(deviceId : String,data: ByteArray): Boolean {
        // minOf keeps copyOfRange in bounds when data has fewer than 6 bytes.
        logd(TAG, "startOta deviceId:$deviceId data1:${data.copyOfRange(0, minOf(6, data.size)).contentToString()} connectedDevice:${MeshBasic.getConnectedDeviceId()} ")
        if (isOtaRunning) {//Another OTA is already running
            return false
        }
        // Runs before validation, so a run that returns false leaves mode at IDLE. otaData is
        // replaced even when the call then returns false.
        mode = MODE_IDLE
        otaData = data
        val device = manager.deviceList.find { it.deviceId == deviceId } ?: return false
        // The match compared equal to a non-null String, so its deviceId cannot be null here.
        this.deviceId = device.deviceId!!

        if (data.isEmpty())
            return false

        // Removing first keeps repeated runs from registering eventListener twice.
        removeListeners()
        addListeners()

        updateOtaState(OtaState.DISCOVERING)
        mode = MODE_OTA

        isUpdateSuc = false
        isConnecting = true

        // Already connected: skip scanning and login, enable notifications and query the device
        // state after 3 s.
        if(isDeviceConnected(deviceId)){
            updateOtaState(OtaState.CONNECTED)
            MeshBasic.enableNotification()
            isConnecting = false
            delayGetDeviceOtaState()
        }else{
            // Cleared so that the first matching scan hit can post a connect. The increment below
            // counts this scan as attempt 1.
            isConnecting = false
            MeshBasic.stopScan()
            //开始连接计数
            connectRetry = 0
            connectRetry ++
            startScan()
        }
        return true
    }
    /**
     * Disconnects, then tears down with idle=true, which puts MeshBasic into idle mode. Listeners
     * get no callback from this path.
     */
    fun stopOta() {
        logd(TAG, "stopOta")
        MeshBasic.disconnect()
        doFinish()
    }


    /**
     * Handler() without arguments binds to the Looper of the thread that first uses it, so every
     * posted task runs on that thread.
     */
    private val mHandlerLazy = lazy {
        Handler()
    }
    private val mHandler: Handler by mHandlerLazy
    /**
     * Fires 1000 ms after a state query that got no 0x05 reply, and sends the set-mode command
     * anyway.
     */
    private val deviceOtaStateTimeoutTask = object : Runnable {
        override fun run() {
            setDeviceOTAMode()
        }
    }
    /**
     * Fires 500 ms after a set-mode command that got no 0x06 reply, and starts the transfer
     * anyway.
     */
    private val otaModeCmdCheckTask = object : Runnable {
        override fun run() {
            onSetModeComplete()
        }
    }

    /**
     * This runnable is anonymous, so only removeCallbacksAndMessages(null), on logout or teardown,
     * can cancel it.
     */
    private fun delayGetDeviceOtaState(){
        mHandler.postDelayed(
            object : Runnable {
                override fun run() {
                    getDeviceOtaState()
                }
            },3000)
    }
    /**
     * onNotification handles the reply whose first byte is 0x05 and removes the 1000 ms fallback
     * task.
     */
    private fun getDeviceOtaState() {
        val reqOTAState = byteArrayOf(0x20, 0x05)
        MeshBasic.sendCommandImmediate(0xC7, 0, reqOTAState)
        mHandler.postDelayed(deviceOtaStateTimeoutTask, 1000)
    }
    /**
     * onNotification handles the reply whose first byte is 0x06 and removes the 500 ms fallback
     * task.
     */
    private fun setDeviceOTAMode() {
        val cmd = byteArrayOf(0x10, 0x06, 0x00, 0x00, 0x00)
        MeshBasic.sendCommandImmediate(0xC7, 0, cmd)
        mHandler.postDelayed(otaModeCmdCheckTask, 500)
    }

    private fun onSetModeComplete() {
        doStartOTA()
    }


    /**
     * Checks the connection again before sending data. Transfer progress, completion and failure
     * come back as statuses 52, 50 and 51. If the device is not connected, this counts as a retry
     * under the same limit as a failed scan.
     */
    private fun doStartOTA() {
        logd(TAG, "doStartOTA connected:${TelinkLightService.Instance().connectedDevice}")
        mode = MODE_OTA

        if(isDeviceConnected(deviceId)){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (priority != null) {
                    MeshBasic.requestConnectionPriority(priority!!)
                }
            }
            logd(TAG, "doStartOTA do start")
            MeshBasic.startOta(otaData)
            TelinkLog.w("mesh ota----doStartOTA: ")


        }else{
            if(connectRetry >= ConnectRetryMax){
                updateOtaFinishState(OtaState.TIMEOUT, "timeout",false)
            }else{
                connectRetry++
                startScan()
            }
        }

    }
    /**
     * Routes events by class and then by type. Any other combination is ignored.
     */
    private val eventListener: EventListener<String> = object : EventListener<String> {
        override fun performed(event: Event<String>) {
            if (event is LeScanEvent) {//扫描监听返回
                when (event.type) {
                    LeScanEvent.LE_SCAN -> {
                        onLeScan(event)
                    }
                    LeScanEvent.LE_SCAN_COMPLETED -> onScanTimeout()
                    LeScanEvent.LE_SCAN_TIMEOUT -> onScanTimeout()
                }
            } else if (event is MeshEvent) {
                //mesh服务报错
                if (event.type == MeshEvent.ERROR) {
                    onMeshError()
                }
            } else if (event is DeviceEvent) {
                //获取设备的事件 StatusChanged
                if (event.type == DeviceEvent.STATUS_CHANGED) {
                    onDeviceStatusChanged(event.args)
                }
            } else if (event is NotificationEvent) {
                if (event.type == NotificationEvent.GET_DEVICE_STATE) {
                    onNotification(event.args)
                }
            }
        }
    }

    /**
     * Hits for other devices are ignored. A hit for the target is ignored if it is already
     * connected or a connect is pending.
     */
    private fun onLeScan(event: LeScanEvent){
        val deviceInfo = event.args
        logd(
            TAG,
            "onLeScan--deviceInfo.macAddress : " + deviceInfo.macAddress
        )
        if (deviceId == convertMacToId(deviceInfo.macAddress)) {
            logd(
                TAG,
                "onLeScan  getConnectedDevice: " + MeshBasic.getConnectedDeviceId()
            )
            if(isDeviceConnected(deviceId)){
                return
            }
            if(!isConnecting){
                connectDevice(deviceInfo.macAddress)
            }
        }
    }

    /**
     * Only acts in OTA or IDLE mode while the target is not connected. For example, a scan that
     * ends after the device has connected triggers nothing.
     */
    private fun onScanTimeout(){
        logd(
            TAG,
            "onLeScan-onScanTimeout-this.mode:" + mode + " connectRetry:" + connectRetry
        )
        if (mode == MODE_OTA || mode == MODE_IDLE) {
            if (convertMacToId(MeshBasic.getConnectedDeviceId()) != deviceId){
                if(connectRetry >= ConnectRetryMax){
                    updateOtaFinishState(OtaState.TIMEOUT, "timeout",false)
                }else{
                    connectRetry++
                    startScan()
                }
            }
        }
    }

    /**
     * Status numbers follow the names in the log lines. Events for other devices, or events that
     * arrive when no run is active, are dropped.
     */
    private fun onDeviceStatusChanged(deviceInfo: DeviceInfo){
        logd(TAG, "onDeviceStatusChanged ${deviceInfo.macAddress} $isOtaRunning")
        if(convertMacToId(deviceInfo.macAddress) != deviceId){
            return
        }
        if(!isOtaRunning){
            return
        }
        logd(TAG, "onDeviceStatusChanged ${deviceInfo.status}")
        when (deviceInfo.status) {
            0 -> {
                logd(TAG, "STATUS_CONNECTING")
                updateOtaState(OtaState.CONNECTING)

            }
            1 -> {
                logd(TAG, "onDeviceEvent--STATUS_CONNECTED: ")
                // Marks the attempt as in progress, so a logout before login will retry or end the
                // run.
                isConnecting = true
                if (mode == MODE_IDLE || mode == MODE_COMPLETE) {
                    return
                }
                Log.i(
                    TAG,
                    "onDeviceEvent--STATUS_CONNECTED--isLogin: " + TelinkLightService.Instance().isLogin
                )
                updateOtaState(OtaState.CONNECTED)
                login()

            }
            2 -> {
                logd(TAG, "STATUS_LOGINING")
                updateOtaState(OtaState.LOGINING)
            }
            3 -> {
                // Login ends the connection attempt. Notifications are enabled before the delayed
                // query so that its reply can arrive.
                isConnecting = false
                logd(TAG, "onDeviceEvent--STATUS_LOGIN: ")
                TelinkLog.i("OTAUpdate#STATUS_LOGIN")
                if (mode == MODE_COMPLETE) return

                MeshBasic.enableNotification()
                delayGetDeviceOtaState()

            }
            4 -> {
                logd(TAG, "STATUS_LOGOUT")
                // Clears every posted task, including a pending connect and the query and set-mode
                // fallbacks.
                mHandler.removeCallbacksAndMessages(null)
                updateOtaState(OtaState.LOGOUT)
                if (isConnecting) {
                    isConnecting = false
                    if (!LeBluetooth.getInstance().isEnabled) {
                        Log.i(TAG, "onDeviceEvent--蓝牙关闭了: ")
                        // Uses idle=false by default, so MeshBasic is not put into idle mode on
                        // this path.
                        updateOtaFinishState(OtaState.ERROR, "bluetoothOff")

                    } else {
                        // Example: with connectRetry at 3 this reports TIMEOUT, and at 2 it rises
                        // to 3 and scans again.
                        if(connectRetry >= ConnectRetryMax){
                            updateOtaFinishState(OtaState.TIMEOUT, "timeout",false)
                        }else{
                            connectRetry++
                            startScan()
                        }
                    }
                } else if (mode != MODE_COMPLETE) {
                    if(connectRetry >= ConnectRetryMax){
                        updateOtaFinishState(OtaState.TIMEOUT, "timeout",false)
                    }else{
                        connectRetry++
                        startScan()
                    }
                }


            }
            60 -> {
                logd(TAG, "STATUS_GET_FIRMWARE_COMPLETED")
                updateOtaState(OtaState.GET_VERSION_SUCCESS)
            }
            61 -> {
                logd(TAG, "STATUS_GET_FIRMWARE_FAILURE")
                updateOtaState(OtaState.GET_VERSION_FAIL)
            }

            52 -> {
                logd(TAG, "STATUS_OTA_PROGRESS")
                // Status 52 carries an OtaDeviceInfo, and its progress is forwarded to listeners
                // as the percentage.
                val otaDeviceInfo = deviceInfo as OtaDeviceInfo
                logd(
                    TAG,
                    "STATUS_LOGOUT--STATUS_OTA_PROGRESS:" + otaDeviceInfo.progress + "%"
                )
                updateOtaState(OtaState.UPGRADING, otaDeviceInfo.progress)

            }

            50 -> {
                logd(TAG, "STATUS_OTA_COMPLETED")
                if (isUpdateSuc) return
                isUpdateSuc = true
                // Finishing unregisters eventListener before autoConnect runs, so events from that
                // reconnection do not reach this handler.
                updateOtaFinishState(OtaState.SUCCESS, "ota success!", false)
                MeshBasic.autoConnect(null)
            }

            51 -> {
                isConnecting = false
                logd(TAG, "onDeviceEvent-STATUS_OTA_FAILURE-this.mode:" + mode)
                if (mode == MODE_COMPLETE) return
                // Ends the run with FAIL.
                updateOtaFinishState(OtaState.FAIL, "ota fail!")
                logd(TAG, "STATUS_OTA_FAILURE")
            }
        }
    }

    /**
     * Replies are not filtered by device address. Only the first byte selects the step, and for a
     * state reply the second byte decides it.
     */
    private fun onNotification(info: NotificationInfo){
        if (!isOtaRunning) {
            return
        }

        val params = info.params
        logd(TAG, "onNotification deviceId:${info.deviceInfo.macAddress} param:$params")
        if (params[0] == 0x05.toByte()) {
            logd(TAG, "onNotificationEvent DATA_GET_OTA_STATE")
            mHandler.removeCallbacks(deviceOtaStateTimeoutTask)
            // A second byte of 0 continues to set-mode. Any other value ends the run with ERROR.
            if (params[1] == 0x00.toByte()) {
                logd(TAG, "onNotificationEvent otaState OTA_STATE_IDLE")
                setDeviceOTAMode()
            } else {
                logd(TAG, "onNotificationEvent otaState UNKNOWN")
                updateOtaFinishState(OtaState.ERROR, "error")
                doFinish()
            }
        } else if (params[0] == 0x06.toByte()) {
            logd(TAG, "onNotificationEvent DATA_SET_OTA_MODE_NOTIFY")
            mHandler.removeCallbacks(otaModeCmdCheckTask)
            onSetModeComplete()
        }
    }

    /**
     * Any mesh error during a run ends it with ERROR.
     */
    private fun onMeshError(){
        logd(TAG, "onMeshError")
        if(!isOtaRunning){
            return
        }
        updateOtaFinishState(OtaState.ERROR, "bluetooth error!")
    }

    /**
     * Resets per-run fields, cancels posted tasks, unregisters eventListener and releases BtState.
     * Registered OTA lambdas are kept for the next run.
     */
    private fun doFinish(idle: Boolean = true){
        logd(TAG, "doFinish")
        isConnecting = false
        isUpdateSuc = false
        connectRetry = 0
        mode = MODE_COMPLETE
        mHandler.removeCallbacksAndMessages(null)
        if(idle){
            MeshBasic.idleMode(true)
        }
        removeListeners()
        getBtState()?.release()
        btState = null
    }

    /**
     * Listeners receive the final state with progress 0, and then otaState goes back to IDLE, so
     * state after a run reports IDLE rather than the final result. Because idle defaults to
     * false, MeshBasic.idleMode is not called unless a caller asks for it.
     */
    private fun updateOtaFinishState(state: OtaState,message:String, idle: Boolean = false, extData: Map<String, Any?> = emptyMap()){
        otaState = state
        // Callbacks run before teardown, so a listener that reads state during the call still sees
        // the final state.
        otaStateListenerList.forEach {
            it.invoke(deviceId,state.state,0,extData)
        }
        mode = MODE_COMPLETE
        otaState = OtaState.IDLE
        removeListeners()
        doFinish(idle)
    }
    /**
     * A null progress is passed to listeners as 0.
     */
    private fun updateOtaState(state: OtaState,progress : Int? = null, extData: Map<String, Any?> = emptyMap()){
        otaState = state
        otaStateListenerList.forEach {
            it.invoke(deviceId,state.state,progress ?: 0,extData)
        }
    }


    /**
     * Must be called before startOta, because getBtState depends on contextRef.
     */
    override fun init(context: Context) {
        super.init(context)
        contextRef = WeakReference(context)
    }

    /**
     * The deviceId argument is not used. Listeners receive IDLE as the final state after the
     * disconnect and teardown.
     */
    override fun stopOta(deviceId: String?) {
        stopOta()
        updateOtaFinishState(OtaState.IDLE, "ota stop!")
        doFinish()
    }

    /**
     * mode returns to IDLE so isOtaRunning is false, and posted tasks are dropped. Registered OTA
     * listeners are kept.
     */
    override fun release() {
        logd(TAG, "release")
        // A handler never made holds no tasks, and making one here would need a Looper.
        if (mHandlerLazy.isInitialized()) mHandler.removeCallbacksAndMessages(null)
        // getBtState creates a BtState if none exists, so this line also needs init to have run.
        getBtState()?.release()
        btState = null
        removeListeners()
        mode = MODE_IDLE
    }
}
