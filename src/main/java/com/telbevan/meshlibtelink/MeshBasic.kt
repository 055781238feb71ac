/*
 * Wraps the Telink mesh library in a single process-wide object. It stores the factory and mesh
 * credentials, starts the light service, and forwards scan, provisioning, connection, OTA and
 * command calls to `TelinkLightService.Instance()`. Most forwarding calls do nothing when no
 * service instance exists yet. `init` must run before any method that reads `ref`. Service connect
 * and disconnect events set `libRunning` and call the lifecycle callback. Mesh notifications
 * arrive as local broadcasts, and `NotificationReceiver` passes each one to every registered
 * listener lambda.
 */
package com.telbevan.meshlibtelink

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.util.Log
import com.telbevan.iot.library.log.logd
import com.telink.TelinkContext
import com.telink.bluetooth.LeBluetooth
import com.telink.bluetooth.event.ServiceEvent
import com.telink.bluetooth.light.AdvanceStrategy
import com.telink.bluetooth.light.DeviceInfo
import com.telink.bluetooth.light.LeAutoConnectParameters
import com.telink.bluetooth.light.LeScanParameters
import com.telink.bluetooth.light.LeUpdateParameters
import com.telink.bluetooth.light.Manufacture
import com.telink.bluetooth.light.NotificationInfo
import com.telink.bluetooth.light.Parameters
import com.telink.util.Event
import com.telink.util.EventListener
import com.telink.util.Strings
import java.lang.ref.WeakReference

object MeshBasic { // 静态工具方法直接使用object
    private val TAG = "MeshBasic"

    /**
     * The setter sends the name to `Manufacture.getDefault()` before storing it. The initial `""`
     * goes straight into the backing field, so `Manufacture` only sees a value once this property
     * is assigned.
     */
    var factoryName: String = "" // 静态属性就上var
        set(value) {
            logd(TAG, "factoryName set $value")
            Manufacture.getDefault().setFactoryName(value)
            field = value
        }

    /**
     * This is lateinit, so calling `isBluetoothSupported`, the receiver registration or `release`
     * before `init` throws. Callers that use `get()!!` also throw if the context has been
     * collected.
     */
    private lateinit var ref: WeakReference<Context>
    /**
     * Only `updateMesh` reads this, as the old password the devices currently have.
     */
    var factoryPassword: String = "" // 静态属性就上var

    /**
     * As with `factoryName`, the default 529 does not pass through the setter. `Manufacture` only
     * gets the vendor id after an explicit assignment.
     */
    var vendorId: Int = 529
        set(value) {
            field = value
            Manufacture.getDefault().setVendorId(value)
        }

    /**
     * This is the current mesh identity. It is used as the scan filter when `userCurrentMesh` is
     * true, as the new name in `updateMesh`, and by `autoConnect` and `login`.
     */
    var meshName: String = "" // 静态属性就上var
    var meshPassword: String = "" // 静态属性就上var

    val telinkContext: TelinkContext = TelinkContext.getInstance() // 静态属性

    /**
     * Only `serviceListener` writes this flag: true on `SERVICE_CONNECTED` and false on
     * `SERVICE_DISCONNECTED`.
     */
    var libRunning: Boolean = false //库真正跑起来了

    /**
     * This flag stops `init` from running twice. `release` resets it so that the next `init` sets
     * everything up again.
     */
    private var inited: Boolean = false // 是否已经初始化
    /**
     * Listeners are called in the order they were added. Adding the same lambda twice means it is
     * called twice. Removal matches by equality, so the caller must pass the same lambda instance
     * it added.
     */
    private val notificationListeners =
        ArrayList<(info: NotificationInfo) -> Unit>() // 通知事件列表

    private var onLibLifecycle: ((isOn: Boolean) -> Unit)? =
        null // 库的生命周期on开始真正干活 off别干活了，可用于刷新状态

    fun isBluetoothSupported(): Boolean {
        return LeBluetooth.getInstance().isSupport(ref.get()!!)
    }

    fun isBleSupported(): Boolean {
        // Returns false when the context has been collected or has no `packageManager`.
        val result = ref.get()?.run {
            return@run packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) ?: false
        } ?: false
        return result
    }

    fun isBluetoothEnabled(): Boolean {
        val isEnabled = LeBluetooth.getInstance().isEnabled
        return isEnabled
    }

    fun isLogin(): Boolean {
        // `Instance()` returns null until the light service exists, so this reports false instead
        // of throwing.
        val service = TelinkLightService.Instance()
        return service != null && service.isLogin
    }

    fun getConnectedDeviceId(): String? {
        return TelinkLightService.Instance()?.connectedDevice
    }

    fun init(context: Context, onLibLifecycle: ((Boolean) -> Unit)? = null) {
        logd(TAG, "init")
        // `ref` is replaced on every call, even after the first. A repeated `init` therefore
        // updates the context but keeps the original lifecycle callback and listeners.
        ref = WeakReference(context)
        if (inited) {
            return
        }
        inited = true

        // 设置 on Lib Lifecycle回调
        this.onLibLifecycle = onLibLifecycle

        // 初始化lib
        telinkContext.doInit(ref.get())

        // 启动light service
        telinkContext.startLightService(TelinkLightService::class.java)

        // One listener handles both the connected and the disconnected event, and it tells them
        // apart by `event.type`.
        telinkContext.addEventListener(
            ServiceEvent.SERVICE_CONNECTED,
            serviceListener
        )

        telinkContext.addEventListener(
            ServiceEvent.SERVICE_DISCONNECTED,
            serviceListener
        )

        // This runs last and needs `ref` to still hold the context.
        registerMeshNotificationReceiver()
    }

    /**
     * 描述：扫描指定meshName的设备
     * @param meshName 要扫描的mesh名
     * @param delay 扫描延时
     * @param timeout 扫描超时
     */
    fun startScan(meshName: String? = null, userCurrentMesh: Boolean = true, delay: Int, timeout: Int) {
        // With `meshName` null, the filter is either the current mesh or `factoryName`, plus the
        // `"out_of_mesh"` name. An explicit name sets only that name. For example,
        // `startScan(null, false, 0, 10)` looks for `factoryName` and out-of-mesh devices for 10
        // s.
        Log.i(TAG, "startScan: meshName:$meshName delay:$delay timeout:$timeout factoryName:$factoryName")
        val parameters = LeScanParameters.create()

        if (meshName == null) {
            if (userCurrentMesh) {
                parameters.setMeshName(MeshBasic.meshName)
            } else {
                parameters.setMeshName(factoryName)
            }
            parameters.setOutOfMeshName("out_of_mesh")
        } else {
            parameters.setMeshName(meshName)
        }

        parameters.setTimeoutSeconds(timeout) //scan timeout
        parameters.setScanMode(false) //including mesh Name not equal to meshName
        logd(TAG, "startScan $parameters")
        TelinkLightService.Instance()?.startScan(parameters)
    }

    fun stopScan() {
        TelinkLightService.Instance()?.stopScan()
    }

    /**
     * This gives the same parameters as the other `startScan` with `meshName` null and
     * `userCurrentMesh` false.
     */
    fun startScan(timeout: Int) {
        val parameters = LeScanParameters.create()

        //mesh name of factory new device
        // 出厂设备默认的mesh name
        parameters.setMeshName(factoryName)
        //out of mesh device
        parameters.setOutOfMeshName("out_of_mesh")
        // 扫描超时时间，scan timeout
        parameters.setTimeoutSeconds(timeout)
        // 扫描所有入网或未入网的设备，including mesh Name not equal to meshName
        parameters.setScanMode(false)

        TelinkLightService.Instance()?.startScan(parameters)
    }

    /**
     * This moves the listed devices from the factory credentials to `meshName` and `meshPassword`,
     * so all four properties must be set before calling.
     */
    fun updateMesh(vararg deviceInfos: DeviceInfo) {
        val parameters: LeUpdateParameters = Parameters.createUpdateParameters()
        parameters.setOldMeshName(factoryName) // 更新前的mesh名，一般为出厂的名称
        parameters.setOldPassword(factoryPassword) // 更新前的mesh密码，一般为出厂的密码
        parameters.setNewMeshName(meshName) // 更新后的mesh名
        parameters.setNewPassword(meshPassword) // 更新后的mesh密码
        parameters.setUpdateDeviceList(*deviceInfos) // 要更新的设备信息，deviceinfos为搜索后的设备对象
        TelinkLightService.Instance()?.updateMesh(parameters)
    }

    /**
     * 自动连接设备
     */
    fun autoConnect(macAddress: String?) {
        // Without a service the call is skipped. The timeout is fixed at 10 s. An empty or null
        // MAC leaves the choice of device to the library.
        if (TelinkLightService.Instance() != null) {
            val connectParams: LeAutoConnectParameters = Parameters.createAutoConnectParameters()
            connectParams.setMeshName(meshName) // un-provision:factory name;  provisioned: meshName
            connectParams.setPassword(meshPassword) // un-provision: factory password; provisioned : meshPassword
            connectParams.autoEnableNotification(true) // 自动启用通知

            connectParams.setTimeoutSeconds(10)

            if (TextUtils.isEmpty(macAddress)) {
                connectParams.setConnectMac(null) // will direct connect max rssi device
            } else {
                connectParams.setConnectMac(macAddress) // 如果有指定的mac，则直接连接
            }
            TelinkLightService.Instance().autoConnect(connectParams)
        }
    }

    // 建立GATT连接
    fun connect(macAddress: String, timeout: Int = 15) {
        // The timeout defaults to 15 when the caller omits it.
        TelinkLightService.Instance()?.connect(
            macAddress,
            timeout
        )
    }

    // 建立mesh通道
    fun login() {
        // 调用login接口，第一个参数为当前mesh name，第二个参数为mesh password
        TelinkLightService.Instance()?.login(
            Strings.stringToBytes(meshName, 16),
            Strings.stringToBytes(meshPassword, 16)
        )
    }

    fun enableNotification() {
        TelinkLightService.Instance()?.enableNotification()
    }

    /**
     * Returns null when no service is running.
     */
    fun runningMode(): Int? {
        return TelinkLightService.Instance()?.mode
    }

    fun startOta(firmwareData: ByteArray) {
        TelinkLightService.Instance()?.startOta(firmwareData)
    }

    fun requestConnectionPriority(priority: Int): Boolean {
        val service = TelinkLightService.Instance()
        // Returns false when no service is running, without asking for the priority.
        return service != null && service.requestConnectionPriority(priority)
    }

    private fun registerMeshNotificationReceiver() {
        // A fresh receiver is created on each registration. `LocalBroadcastManager` only delivers
        // intents sent inside this process.
        notificationReceiver = NotificationReceiver()
        val filter = IntentFilter()
        filter.addAction("com.telink.bluetooth.light.ACTION_NOTIFICATION")
        LocalBroadcastManager.getInstance(ref.get()!!).registerReceiver(notificationReceiver, filter)
    }

    private fun unregisterMeshNotificationReceiver() {
        // This guard lets `release` run even if `init` never registered a receiver.
        if (::notificationReceiver.isInitialized) {
            LocalBroadcastManager.getInstance(ref.get()!!).unregisterReceiver(notificationReceiver)
        }
    }

    fun addMeshNotificationListener(onNotify: (info: NotificationInfo) -> Unit) {
        notificationListeners.add(onNotify)
    }

    fun removeMeshNotificationListener(onNotify: (info: NotificationInfo) -> Unit) {
        notificationListeners.remove(onNotify)
    }

    fun disconnect() {
        TelinkLightService.Instance()?.disconnect()
    }

    /**
     * 启用状态自动刷新
     */
    private fun enabledAutoRefreshNotify() {
        logd(TAG, "enabledAutoRefreshNotify")
        // Returns early without a service, so no refresh parameters are built.
        if (TelinkLightService.Instance() == null) return
        val refreshNotifyParams = Parameters.createRefreshNotifyParameters()
        // Two refresh packets are sent, with 2000 ms between them.
        refreshNotifyParams.setRefreshRepeatCount(2) // 设置该设备属性刷新次数
        refreshNotifyParams.setRefreshInterval(2000) // 两次属性刷新包的间隔时间，单位millisecond
        TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams)
    }

    // 禁用自动刷新
    private fun disabledAutoRefreshNotify() {
        // This is called from `release` before `doDestroy`, while the service may still exist.
        TelinkLightService.Instance()?.disableAutoRefreshNotify()
    }

    fun idleMode(disconnect: Boolean) {
        // The flag is passed to the service unchanged.
        TelinkLightService.Instance()?.idleMode(disconnect)
    }

    fun updateNotification(bytes: ByteArray) {
        TelinkLightService.Instance()?.updateNotification(bytes)
    }

    fun setCommandPeriod(commandPeriod: Int) {
        // This changes the library-wide default strategy, so it affects every later command, not
        // one device.
        AdvanceStrategy.getDefault().setCommandPeriod(commandPeriod)
    }

    // mesh命令发送
    fun sendCommand(
        ops: Int,
        devAddress: Int,
        data: ByteArray
    ) {
        // `toByte()` keeps only the low 8 bits of `ops`. For example, 0x1D0 becomes 0xD0.
        TelinkLightService.Instance()?.sendCommandNoResponse(ops.toByte(), devAddress, data)
    }

    fun sendCommandImmediate(
        ops: Int,
        devAddress: Int,
        data: ByteArray
    ) {
        // Same as `sendCommand`, but the call goes to the service's immediate variant.
        TelinkLightService.Instance()?.sendCommandNoResponseImmediate(
            ops.toByte(), devAddress, data
        )
    }

    // 自定义命令
    fun sendCommand(
        ops: Int,
        vendorId: Int,
        devAddress: Int,
        data: ByteArray
    ) {
        // This uses the `vendorId` argument, not the `vendorId` property.
        TelinkLightService.Instance()?.sendVendorCommand(
            ops.toByte(),
            vendorId,
            devAddress,
            data
        )
    }

    fun sendCommandImmediate(
        ops: Int,
        vendorId: Int,
        devAddress: Int,
        data: ByteArray
    ) {
        TelinkLightService.Instance()?.sendVendorCommandImmediate(
            ops.toByte(),
            vendorId,
            devAddress,
            data
        )
    }

    fun buildCommand(
        opcode: Byte,
        address: Int,
        params: ByteArray,
        encrypt: Boolean?
    ): ByteArray {
        // Returns an empty array when no service exists, so callers should check the length before
        // sending.
        return if (TelinkLightService.Instance() != null) {
            TelinkLightService.Instance().buildCommand(opcode, address, params, encrypt)
        } else ByteArray(0)
    }

    /**
     * 广播监听器，mesh设备状态变化情况，具体可看NotificationInfo
     */
    class NotificationReceiver : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent?
        ) {
            if (intent == null || intent.action == null) {
                return
            }
            val action = intent.action
            // Only the library's notification action is handled, and any other action is ignored.
            if ("com.telink.bluetooth.light.ACTION_NOTIFICATION" == action) {
                val notificationInfo =
                    intent.getParcelableExtra<NotificationInfo>("com.telink.bluetooth.light.EXTRA_NOTIFY")
                Log.i(TAG, "ACTION_NOTIFICATION:" + notificationInfo.toString())
                // This iterates the live list, so a listener must not add or remove listeners from
                // inside its callback.
                for (function in notificationListeners) {
                    function(notificationInfo!!)
                }
            }
        }
    }

    /**
     * 服务监听器，主要包括连接服务和断开服务
     */
    private val serviceListener: EventListener<String> =
        EventListener { event: Event<String> ->
            logd(TAG, "serviceListener ${event.type}")
            // Event types other than the two service events fall through with no effect.
            when (event.type) {
                ServiceEvent.SERVICE_CONNECTED -> {
                    libRunning = true
                    onLibLifecycle?.invoke(true)
                }

                ServiceEvent.SERVICE_DISCONNECTED -> {
                    libRunning = false
                    onLibLifecycle?.invoke(false)
                }
            }
        }


    /**
     * Assigned only by `registerMeshNotificationReceiver`, so `isInitialized` shows whether a
     * registration happened.
     */
    private lateinit var notificationReceiver: NotificationReceiver

    fun release() {
        logd(TAG, "release")
        // Unregistering needs `ref` to still hold the context. Clearing the listeners means
        // callers must add them again after the next `init`. `doDestroy` runs last, after the
        // refresh has been disabled.
        inited = false
        unregisterMeshNotificationReceiver()
        notificationListeners.clear()
        disabledAutoRefreshNotify()
        telinkContext.doDestroy()
    }
}
