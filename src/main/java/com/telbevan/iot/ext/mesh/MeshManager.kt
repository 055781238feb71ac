/*
 * Drives Bluetooth mesh devices through MeshBasic and telinkContext events, and keeps the known
 * devices and groups in deviceList and pending status values in statesCacheMap. SDK events arrive
 * through eventListener and meshNotificationListener and become calls on the registered
 * connection, state, setting, permission and command listeners. Multi-step operations run as
 * MessageTask objects: group edits, resets, Wi-Fi scan and connect, and time sync. While running,
 * each task sits in the top-level taskList and receives every mesh notification. init must run
 * first, because it stores the context, applies config, registers the SDK listeners, and creates
 * the controller and OTA handler that tasks rely on. Discovery fills discoveredDeviceList,
 * bindDevice provisions part of it, and device status and mesh-update events report each result
 * and the end of binding.
 */
package com.telbevan.iot.ext.mesh

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.provider.Settings
import com.telbevan.iot.api.ConnState
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.DeviceSource
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.GroupType
import com.telbevan.iot.api.InitState
import com.telbevan.iot.api.Manager
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.OtaHandler
import com.telbevan.iot.api.Promise
import com.telbevan.iot.api.RemoteControllerManager
import com.telbevan.iot.api.SystemRequest
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.NameBean
import com.telbevan.iot.api.bean.StatesBean
import com.telbevan.iot.api.bean.WlanBean
import com.telbevan.iot.ext.mesh.api.StatusParser
import com.telbevan.iot.ext.mesh.itask.MessageTask
import com.telbevan.iot.ext.mesh.itask.TimeoutTaskDelegate
import com.telbevan.iot.ext.mesh.task.AddDeviceToGroupTask
import com.telbevan.iot.ext.mesh.task.AddGroupListToRemoteTask
import com.telbevan.iot.ext.mesh.task.ConnectWlanTask
import com.telbevan.iot.ext.mesh.task.NewResetTask
import com.telbevan.iot.ext.mesh.task.RemoveDeviceFromGroupTask
import com.telbevan.iot.ext.mesh.task.ScanWlanTask
import com.telbevan.iot.ext.mesh.task.SyncTimeTask
import com.telbevan.iot.library.log.logd
import com.telbevan.iot.library.utils.StringUtils
import com.telbevan.meshlibtelink.BtState
import com.telbevan.meshlibtelink.MeshBasic
import com.telink.bluetooth.event.DeviceEvent
import com.telink.bluetooth.event.LeScanEvent
import com.telink.bluetooth.event.MeshEvent
import com.telink.bluetooth.event.ServiceEvent
import com.telink.bluetooth.light.DeviceInfo
import com.telink.bluetooth.light.NotificationInfo
import com.telink.util.Event
import com.telink.util.EventListener
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

/**
 * Shared by every MeshManager in the process, and onMeshNotification hands each notification to
 * all tasks listed here. Iteration over this copy-on-write list works on a snapshot, so a task
 * that is removed during dispatch does not disturb the loop.
 */
val taskList = CopyOnWriteArrayList<MessageTask>()

/**
 * The task is registered before it starts, so replies that arrive while run() is still going
 * already reach it. It leaves the list only through the delegate's completion listener.
 */
fun runTask(task: MessageTask) {
    val timeoutDelegate = TimeoutTaskDelegate(task)
    timeoutDelegate.onCompleteListener = {
        removeTask(task)
    }
    taskList.add(task)
    timeoutDelegate.run()
}

fun removeTask(task: MessageTask) {
    taskList.remove(task)
    logd("MeshManager", "removeTask")
}


/**
 * Descriptions: 蓝牙Mesh设备管理
 */
class MeshManager : Manager, RemoteControllerManager, DeviceSource, SystemRequest {

    /**
     * Reads always return false, whatever value is assigned.
     */
    override var bindDeviceCloudConfirmEnable: Boolean = false
        get() = false

    /**
     * Builds groupNum group beans for the remote in memory; this method itself sends no mesh
     * command. Each group gets a random 16-character deviceId, typeInt set to remoteId, the MESH
     * network flag and a fresh group address, and is stored in deviceList. The caller receives a
     * copy of the remote bean whose subList holds the new groups, while the stored remote bean is
     * left as it was. The remote must be in deviceList, since a missing bean fails the cast to
     * DeviceListBean.
     */
    override fun createGroupToRemote(
        remoteId: String,
        groupNum: Int,
        onResult: ((DeviceListBean) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        if (!this.connected) {
            onFinish?.invoke(FinishStates.Disconnected.state)
            return
        }
        val remoteBean = this.deviceList.find { it.deviceId == remoteId }?.clone() as DeviceListBean
        // 逻辑上模拟添加groupNum个组到遥控器上, 每一个配置一个名字, 其中一个配置为共享组 ShareGroup
        val groupList = mutableListOf<DeviceListBean>()
        for (i in 1..groupNum) {
            val group = DeviceListBean()
            group.apply {
                deviceId = StringUtils.randomString(16)
                type = DeviceType.GROUP.name
                typeInt = remoteId
                extType = "REMOTE"
                willReportState = false
                name = NameBean().apply {
                    nickname = "Group${i}"
                }
                if (i == 1) {
                    name?.name = "ShareGroup"
                }
                subList = mutableListOf() // 这里有点绕, 用subList来关联遥控器下所有的组
                traits = listOf("OnOff", "Brightness", "ColorSpectrum", "ColorTemperature")
                networkFlags = NetFlag.addFlags(0, NetFlag.MESH.flag)
                // Group addresses sit above 0x8000. Existing group idInts are shifted down by
                // 0x8000, the generator is asked for one new offset, and the result is shifted
                // back up. For example, with groups 0x8001 and 0x8002 the generator sees [1, 2],
                // and if it returns 3 the group gets 0x8003. Each new group is added to deviceList
                // inside the loop, so the next iteration already excludes its address.
                idInt =
                    meshAddressGenerator.newAddress(1,
                        deviceList.asSequence().filter { it.type == DeviceType.GROUP.name }
                            .mapNotNull { it.idInt?.minus(0x8000) }.toList())[0] + 0x8000
            }
            groupList.add(group)
            // Removing and then adding replaces any equal bean in the set with this instance.
            deviceList.remove(group)
            deviceList.add(group)
        }
        // Only the copy handed to onResult carries the new groups.
        remoteBean.subList = groupList
        onResult?.invoke(remoteBean)
    }

    override fun addGroupListToRemote(
        remoteId: String,
        groupIdIntList: List<Int>,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "addGroupListToRemote remoteId:$remoteId groupIdIntList.size:${groupIdIntList.size}")
        if (!this.connected) {
            onFinish?.invoke(FinishStates.Disconnected.state)
            return
        }
        val remoteDevice = deviceList.find { it.deviceId == remoteId }
        // The remote must be in deviceList with a non-null idInt; otherwise these !! checks throw
        // instead of reporting through onFinish.
        val params = hashMapOf<String, Any>(
            "groupIdInts" to groupIdIntList, "remoteIdInt" to remoteDevice!!.idInt!!
        )
        // 调用tellink给遥控器添加组的函数
        val task = AddGroupListToRemoteTask(params, { onFinish?.invoke(it) })
        // Every runTask call in this class attaches meshController first. That lateinit property
        // exists only after init, and reading it earlier throws.
        with(task) {
            withMeshController(meshController)
        }
        runTask(task)
    }

    /**
     * Derived from MeshBasic's login state rather than a field, so it follows the SDK's login and
     * logout directly.
     */
    override val connected: Boolean
        get() = MeshBasic.isLogin()

    /**
     * The setter clamps to a floor of 200 before passing the value to MeshBasic, so 150 becomes
     * 200 and 350 stays 350. The initial 0 is never sent, because the setter runs only on
     * assignment.
     */
    internal var commandPeriod: Int = 0
        set(value) {
            field = if( value < 200 )  200 else value
            MeshBasic.setCommandPeriod( field )
        }

    /**
     * Set by init and read by the btState getter and UnbindTask. If the context has been
     * collected, creating btState fails on the !!.
     */
    internal lateinit var contextRef: WeakReference<Context>

    override val otaHandler: OtaHandler?
        get() = meshOtaHandler
    override val controller: Controller?
        get() = meshController

    /**
     * Created in init. Any method that attaches the controller to a task throws if it is called
     * before init.
     */
    private lateinit var meshController: MeshController
    private lateinit var meshOtaHandler: MeshOtaHandler

    override fun addPermissionRequestListener(onRequest: (String, String) -> Unit) {
        this.permissionRequestListenerList.add(onRequest)
    }

    override fun addSettingRequestListener(onRequest: (String, String) -> Unit) {
        this.settingRequestListenerList.add(onRequest)
    }

    override fun removePermissionRequestListener(onRequest: (String, String) -> Unit) {
        this.permissionRequestListenerList.remove(onRequest)
    }

    override fun removeSettingRequestListener(onRequest: (String, String) -> Unit) {
        this.settingRequestListenerList.remove(onRequest)
    }

    override fun addConnStateListener(onStateChange: (ConnState) -> Unit) {
        this.connStateListenerList.add(onStateChange)
    }

    override fun removeConnStateListener(onStateChange: (ConnState) -> Unit) {
        this.connStateListenerList.remove(onStateChange)
    }

    override fun removeStateProvideListener( state: (List<DeviceListBean>) -> Unit) {
        this.stateProvideList.remove(state)
    }

    override fun addCommandListener( onCommand: (Map<String, Any>) -> Unit ) {
        this.commandListenerList.add( onCommand )
    }

    override fun removeCommandListener( onCommand: (Map<String, Any>) -> Unit ) {
        this.commandListenerList.remove( onCommand )
    }


    // 首次使用时根据上下文创建
    private var btState: BtState? = null
        get() {
            // Built on first read from the stored context, so init must have set contextRef.
            // release sets it to null, and the next read builds a new one.
            if (field == null) {
                field = BtState(contextRef.get()!!)
            }
            return field
        }
    private val TAG = "MeshManager"
    private val permissionRequestListenerList = mutableListOf<(String, String) -> Unit>()
    private val settingRequestListenerList = mutableListOf<(String, String) -> Unit>()
    private val connStateListenerList = mutableListOf<(ConnState) -> Unit>()
    private val commandListenerList = mutableListOf<(Map<String, Any>) -> Unit>()
    /**
     * Holds devices and groups alike. Bean equality decides replacement in this set, which is why
     * updates elsewhere remove a bean and then add it back.
     */
    internal val deviceList = CopyOnWriteArraySet<DeviceListBean>()
    /**
     * Status values keyed by idInt. onSyncDevices applies each entry once, when a device with that
     * address arrives, and then drops it; release clears the whole map.
     */
    internal val statesCacheMap: HashMap<Int, StatesBean> = HashMap()
    /**
     * Only the fully-off and fully-on adapter states trigger handling; transitional states are
     * logged and ignored.
     */
    private val btStateListener: (Int) -> Unit = {
        logd(TAG, "btStateListener state:$it")
        when (it) {
            BluetoothAdapter.STATE_OFF -> this.onBluetoothDisabled()
            BluetoothAdapter.STATE_ON -> this.onBluetoothEnabled()
        }
    }
    /**
     * Routes each registered event by class and type. Scan events drive discovery, mesh events
     * drive bind completion and offline handling, and device events drive bind results and
     * connection state.
     */
    private val eventListener: EventListener<String> = object : EventListener<String> {
        override fun performed(event: Event<String>) {
            if (event is LeScanEvent) {
                when (event.type) {
                    LeScanEvent.LE_SCAN -> {
                        onLeScan(event.args)
                    }
                    LeScanEvent.LE_SCAN_TIMEOUT -> {
                        onLeScanTimeout()
                    }
                    LeScanEvent.LE_SCAN_COMPLETED -> {
                        onLeScanComplete()
                    }
                }
            } else if (event is MeshEvent) {
                when (event.type) {
                    MeshEvent.ERROR -> {
                        onMeshError()
                    }
                    MeshEvent.UPDATE_COMPLETED -> {
                        onMeshUpdateAllCompleted()
                    }
                    MeshEvent.OFFLINE -> {
                        onMeshOffline()
                    }
                }
            } else if (event is DeviceEvent) {
                // 设备状态改变:STATUS_LOGIN/STATUS_LOGOUT/STATUS_CONNECTING/STATUS_ERROR
                onDeviceStatusChanged(event.args)

            } else if (event is ServiceEvent) {
                when (event.type) {
                    ServiceEvent.SERVICE_CONNECTED -> {
                    }
                    ServiceEvent.SERVICE_DISCONNECTED -> {
                    }
                }
            }
        }
    }

    private val meshNotificationListener: (NotificationInfo) -> Unit = {
        // 处理返回的通知
        this.onMeshNotification(it)
    }
    // 基本配置信息
    internal var baseInfo: HashMap<String, Any> = hashMapOf(
        "meshName" to "JXIOT",
        "meshPassword" to "123",
        "factoryName" to "telink_mesh1",
        "factoryPassword" to "123",
        "vendorId" to 0x211,
        "useLegacyDeviceType" to false
    )

    /**
     * onDiscoverFinish fires at most once per discovery, because doStopDiscover and
     * onBluetoothDisabled call it only while isDiscovering is set and then clear that flag.
     */
    private var onDiscoverFinish: ((Int) -> Unit)? = null // 发现设备完成回调
    private var isDiscovering = false // 是否正在发现设备
    private val discoveredDeviceList = mutableListOf<DeviceInfo>() // 发现的新设备列表
    private var onDiscoverResponse: ((List<DeviceListBean>) -> Unit)? = null // 发现设备响应

    private var isBinding = false // 是否正在绑定设备
    private var onBindFailCallback: ((List<DeviceListBean>) -> Unit)? = null // 绑定设备失败回调
    private var onBindResultCallback: ((List<DeviceListBean>) -> Unit)? = null // 绑定设备响应
    private var onBindFinishCallback: ((Int) -> Unit)? = null // 绑定设备完成回调
    /**
     * Holds ids in convertMacToId form. onDeviceStatusChanged reports bind success or failure only
     * for devices listed here.
     */
    private var toBindDeviceIdList = ArrayList<String>() // 待绑定的设备id列表
    /**
     * Lets a failure event for a device that has already reported success be ignored.
     */
    private val bindSucDeviceIdList = mutableListOf<String>() // 绑定成功的设备id列表

    /**
     * Can be replaced. bindDevice uses it for device addresses, and the group methods use it with
     * a 0x8000 offset.
     */
    var meshAddressGenerator: MeshAddressGenerator =
        DefaultMeshAddressGen()

    private val stateProvideList = mutableListOf<(List<DeviceListBean>) -> Unit>()
    /**
     * Can be replaced. parseStatus passes every status report to it.
     */
    var statusParser: StatusParser<StatesBean> =
        DefaultStatusParser()
    private val deviceInfoParser =
        DefaultDeviceInfoParser()
    private val legacyDeviceInfoParser =
        LegacyDeviceInfoParser()

    /**
     * Order matters here. contextRef is set before anything reads btState, MeshBasic.init runs
     * before changeConfig writes MeshBasic settings, and the controller and OTA handler exist
     * before any task runs.
     */
    override fun init(context: Context, configInfo: Map<String, Any>?, onInitState: ((InitState) -> Unit)?) {
        logd(TAG, "init thread:${Thread.currentThread()}")
        contextRef = WeakReference(context)
        // 初始化SDK
        MeshBasic.init(context)
        // 设置回调监听
        configInfo?.let {
            this.changeConfig(it)
        }
        this.addEventListeners()

        meshController = MeshController().apply {
            withMeshManager(this@MeshManager)
        }
        meshOtaHandler = MeshOtaHandler(this).apply {
            init(context)
        }
        // Reading btState creates it from the stored context and hooks up the adapter on and off
        // handler.
        btState?.onStateChange = btStateListener
    }

    private fun addEventListeners() {
        MeshBasic.telinkContext.addEventListener(MeshEvent.OFFLINE, this.eventListener)
        MeshBasic.telinkContext.addEventListener(MeshEvent.ERROR, this.eventListener)
        MeshBasic.telinkContext
            .addEventListener(MeshEvent.UPDATE_COMPLETED, this.eventListener)
        MeshBasic.telinkContext
            .addEventListener(ServiceEvent.SERVICE_CONNECTED, this.eventListener)
        MeshBasic.telinkContext
            .addEventListener(ServiceEvent.SERVICE_DISCONNECTED, this.eventListener)
        MeshBasic.telinkContext
            .addEventListener(LeScanEvent.LE_SCAN, this.eventListener)
        MeshBasic.telinkContext
            .addEventListener(LeScanEvent.LE_SCAN_TIMEOUT, this.eventListener)
        MeshBasic.telinkContext
            .addEventListener(LeScanEvent.LE_SCAN_COMPLETED, this.eventListener)
        MeshBasic.telinkContext
            .addEventListener(DeviceEvent.STATUS_CHANGED, this.eventListener)
        MeshBasic.addMeshNotificationListener(this.meshNotificationListener)

    }


    private fun removeEventListeners() {
        MeshBasic.telinkContext.removeEventListener(this.eventListener)
    }

    /**
     * Merging happens first so that config sees the combined map. Keys absent from configInfo keep
     * their earlier values.
     */
    override fun changeConfig(configInfo: Map<String, Any>) {
        this.mergeConfigInfo(configInfo)
        this.config()
    }

    /**
     * Entries are cast and assigned in order. A wrong type or a missing key, such as vendorId
     * given as a Long, throws; the exception is caught and printed, the earlier assignments stay
     * applied, and the later ones are skipped.
     */
    private fun config() {
        try {
            MeshBasic.meshName = baseInfo["meshName"] as String
            MeshBasic.meshPassword = baseInfo["meshPassword"] as String
            MeshBasic.factoryName = baseInfo["factoryName"] as String
            MeshBasic.factoryPassword = baseInfo["factoryPassword"] as String
            MeshBasic.vendorId = baseInfo["vendorId"] as Int
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun mergeConfigInfo(configInfo: Map<String, Any>?) {
        configInfo?.let {
            baseInfo.putAll(it)
        }
    }


    private fun getRealDevices(): List<DeviceListBean> {
        return deviceList.filter { DeviceType.isRealDeviceType(it.type) }
    }

    private fun getRealDevicesFrom(devices: List<DeviceListBean>): List<DeviceListBean> {
        return devices.filter { DeviceType.isRealDeviceType(it.type) }
    }


    /**
     * 同步设备
     * @param devices List<DeviceListBean> 设备列表
     */
    override fun onSyncDevices(devices: List<DeviceListBean>) {
        logd(TAG, "onSyncDevices devices size:${devices.size}")
        // Removing and then adding replaces equal stored beans with the incoming instances, so
        // later in-place state changes land on the beans the caller passed in.
        this.deviceList.removeAll(devices)
        this.deviceList.addAll(devices)

        // 处理设备列表中实体设备
        val realDevices = this.getRealDevicesFrom(devices)
        // 从缓存中恢复状态
        val stateList = mutableListOf<DeviceListBean>()
        // Handles each real device with an address that has a cached status. If the device already
        // has states, on, brightness and color are overwritten from the cache and the cached
        // activeFlags are added to its own; otherwise the cached bean becomes its states. The
        // cache entry is then dropped so it is applied only once, and the device joins stateList.
        realDevices.forEach {
            val address = it.idInt
            if (address != null) {
                val statesBean = this.statesCacheMap[address]
                if (statesBean != null) {
                    if (it.states != null) {
                        with(it.states!!) {
                            on = statesBean.on
                            brightness = statesBean.brightness
                            color = statesBean.color
                            statesBean.activeFlags?.apply {
                                activeFlags =
                                    NetFlag.addFlags(it.states?.activeFlags, this)
                            }
                        }
                    } else {
                        it.states = statesBean
                    }
                    statesCacheMap.remove(address)
                    stateList.add(it)
                }
            }
        }
        // State listeners get a single call carrying every restored device, and no call when
        // nothing was cached.
        if (stateList.isNotEmpty()) {
            stateProvideList.forEach { state -> state.invoke(stateList) }
        }
        // Reconnects using the refreshed list, then asks the connected mesh for the status of the
        // synced devices.
        this.autoConnect()
        // 更新设备状态
        this.updateDevicesStatus(realDevices)
    }

    override fun onDeleteDevices(devices: List<DeviceListBean>) {
        logd(TAG, "onDeleteDevices devices size:${devices.size}")
        this.deviceList.removeAll(devices)
        val realDevices = this.getRealDevices()
        if (realDevices.isEmpty()) {

        }
    }

    override fun discoverDevice(
        onResult: (List<DeviceListBean>) -> Unit,
        onFinish: ((Int) -> Unit)?
    ) {
        // With Bluetooth off, the caller gets BluetoothDisabled at once, setting listeners are
        // asked to open Bluetooth settings, and no scan starts.
        if (!this.isBluetoothEnabled()) {
            onFinish?.invoke(FinishStates.BluetoothDisabled.state)
            this.settingRequestListenerList.forEach {
                it.invoke(
                    Settings.ACTION_BLUETOOTH_SETTINGS,
                    "bluetooth is off"
                )
            }
            return
        }
        // Starting discovery clears the binding flag and replaces any earlier discovery callbacks.
        // Results, timeout and completion then arrive through eventListener.
        this.isDiscovering = true
        this.isBinding = false
        this.onDiscoverResponse = onResult
        this.onDiscoverFinish = onFinish
        MeshBasic.startScan(null, false, 1000, 10)
        this.discoveredDeviceList.clear()
    }


    // 停止发现设备
    override fun stopDiscoverDevice() {
        this.doStopDiscover(false)
    }


    /**
     * 停止发现设备
     */
    private fun doStopDiscover(autoConnect: Boolean = true) {
        // The scan is always stopped, but Finish is sent only while a discovery is marked active,
        // so a timeout followed by completion reports once. Every caller in this class passes
        // false, so autoConnect is never triggered from here.
        MeshBasic.stopScan()
        if (this.isDiscovering) {
            this.isDiscovering = false
            this.isBinding = false
            this.onDiscoverFinish?.invoke(FinishStates.Finish.state)
        }
        if (autoConnect) {
            this.autoConnect()
        }
    }

    /**
     * Provisions the requested devices from the latest discovery. Matching DeviceInfo entries get
     * new mesh addresses and are handed to MeshBasic.updateMesh. Per-device success and failure
     * arrive later through onDeviceStatusChanged, and the overall finish through
     * onMeshUpdateAllCompleted or onBluetoothDisabled. A call made while a bind is running is
     * dropped without any callback.
     */
    override fun bindDevice(
        deviceIds: List<String>,
        extraInfo: Map<String, Any>?,
        onResult: (List<DeviceListBean>) -> Unit,
        onFail: ((List<DeviceListBean>) -> Unit)?,
        onFinish: ((Int) -> Unit)?,
        onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)?
    ) {
        logd(TAG, "bindDevice deviceIds:$deviceIds isBinding:$isBinding")
        if (this.isBinding) {
            return
        }
        this.bindSucDeviceIdList.clear()
        this.onBindResultCallback = onResult
        this.onBindFailCallback = onFail
        this.onBindFinishCallback = onFinish
        this.toBindDeviceIdList = ArrayList(deviceIds)

        // Only devices seen in the current discovery can be bound. Ids are compared after
        // convertMacToId, so aabbccddeeff matches a device at AA:BB:CC:DD:EE:FF.
        val bindDevInfos = this.discoveredDeviceList.filter { deviceIds.contains(convertMacToId(it.macAddress)) }
        val addresses = deviceList.mapNotNull { it.idInt }
        // Addresses come either from extraInfo's newIdList or from the generator, which is told
        // which idInts are already in use. The cast checks only that the value is a List; anything
        // else reports Error and stops.
        val newIds: List<Int>? =
            if (extraInfo != null && extraInfo.containsKey("newIdList")) {
                try {
                    extraInfo["newIdList"] as List<Int>
                } catch (e: Exception) {
                    e.printStackTrace()
                    onFinish?.invoke(FinishStates.Error.state)
                    return
                }
            } else {
                this.meshAddressGenerator.newAddress(
                    deviceIds.size,
                    addresses
                )
            }
        val isGenSuc = !newIds.isNullOrEmpty()
        // Addresses are assigned pairwise in discovery order, not deviceIds order, up to the
        // shorter list. With three matched devices and two addresses, the third keeps the
        // meshAddress it was discovered with. No match or no address ends with NoEnoughAddress.
        if (isGenSuc && bindDevInfos.isNotEmpty()) {
            for (i in 0 until minOf(newIds!!.size, bindDevInfos.size)) {
                bindDevInfos[i].meshAddress = newIds[i]
            }
            // While binding, connection-state reports in onDeviceStatusChanged are held back and
            // autoConnect returns early, until the update completes or the mesh goes offline.
            this.isBinding = true
            this.isDiscovering = false
            MeshBasic.updateMesh(*(bindDevInfos.toTypedArray()))
        } else {
            onFinish?.invoke(FinishStates.NoEnoughAddress.state)
        }
    }

    override fun bindDevice(
        deviceId: String,
        extraInfo: Map<String, Any>?,
        onResult: (DeviceListBean) -> Unit,
        onFail: ((String) -> Unit)?,
        onFinish: ((Int) -> Unit)?,
        onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)?
    ) {
        // Wraps the list form with one id, then unwraps the first result bean or the first failed
        // device id.
        return this.bindDevice(
            listOf(deviceId),
            extraInfo,
            { devices -> devices.firstOrNull()?.let { device -> onResult.invoke(device) } },
            { devices -> devices.firstOrNull()?.deviceId?.let { id -> onFail?.invoke(id) } },
            { state -> onFinish?.invoke(state) }
        )
    }

    override fun unbindDevice(
        deviceId: String,
        onResult: (DeviceListBean) -> Unit,
        onFail: ((String) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        // Uses the same adapter pattern as the single bindDevice, over the list form of
        // unbindDevice.
        return this.unbindDevice(
            listOf(deviceId),
            { devices -> devices.firstOrNull()?.let { device -> onResult.invoke(device) } },
            { devices -> devices.firstOrNull()?.deviceId?.let { id -> onFail?.invoke(id) } },
            { state -> onFinish?.invoke(state) }
        )
    }

    override fun unbindDevice(
        deviceIds: List<String>,
        onResult: (List<DeviceListBean>) -> Unit,
        onFail: ((List<DeviceListBean>) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        // 判断当前设备连接情况
        if (!this.connected) {
            onFinish?.invoke(FinishStates.Disconnected.state)
            return
        }

        // Each matched device except the last gets a reset task with no callbacks; only the last
        // one carries them. When that last task reports, every matched device is removed from
        // deviceList and reported together. deviceIds must match at least one known device with an
        // idInt, or last() and the !! throw.
        val unbindDevices = deviceList.filter { deviceIds.contains(it.deviceId) }
        unbindDevices.dropLast(1).forEach { runTask(NewResetTask(it.idInt!!).withMeshController(meshController)) }
        val unbindDeviceIdInt = unbindDevices.last().idInt!!

        // 重置设备对应操作
        val task = NewResetTask(
            unbindDeviceIdInt,
            { _: Int ->
                deviceList.removeAll(unbindDevices)
                onResult.invoke(unbindDevices)
            },
            onFinish
        )
        with(task) {
            withMeshController(meshController)
        }
        runTask(task)
    }

    private fun isBluetoothEnabled(): Boolean {
        return MeshBasic.isBluetoothEnabled()
    }

    // 连接到当前绑定的设备
    override fun autoConnect(deviceId: String?) {
        logd(TAG, "autoConnect deviceId:$deviceId connectedId:${MeshBasic.getConnectedDeviceId()} isBinding:$isBinding")
        // Nothing connects while a bind is in progress.
        if (this.isBinding) {
            return
        }
        if (!this.isBluetoothEnabled()) {
            this.settingRequestListenerList.forEach {
                it.invoke(
                    Settings.ACTION_BLUETOOTH_SETTINGS,
                    "bluetooth is off!"
                )
            }
            return
        }
        this.isBinding = false
        var mac = ""

        // Without an id, an empty device list ends the call, and an existing login is just
        // re-announced as CONNECTED with a status request. Otherwise the code falls through and
        // connects with mac left empty.
        if ( deviceId == null ) {
            if ( deviceList.isEmpty() ) {
                return
            }
            // 已有连接时直接通知已连接
            if (this.connected) {
                logd(TAG, "autoConnect connected device")
                this.connStateListenerList.forEach {
                    it.invoke(ConnState.CONNECTED)
                }
                MeshBasic.updateNotification(byteArrayOf(1))
                return
            }
        } else {
            // With an id, the target MAC comes from the stored bean. A login to that same device
            // is re-announced, while a login to another device is disconnected first. An unknown
            // id leaves mac empty and still connects.
            val deviceBean = deviceList.find { it.deviceId == deviceId }
            mac = deviceBean?.deviceInfo?.mac ?: ""

            // 判断是否有已连接设备
            if (this.connected) {
                // 如果已经是当前连接,就不再处理
                if (convertMacToId(MeshBasic.getConnectedDeviceId()) == deviceId) {
                    logd(
                        TAG,
                        "autoConnect connected current device"
                    )
                    this.connStateListenerList.forEach {
                        it.invoke(ConnState.CONNECTED)
                    }
                    MeshBasic.updateNotification(byteArrayOf(1))
                    return
                }
                // 断开当前设备连接
                MeshBasic.disconnect()
            }
        }

        logd(TAG, "autoConnect do connect")
        // Listeners hear CONNECTING right after the request; login, logout or error follow later
        // through onDeviceStatusChanged.
        MeshBasic.autoConnect(mac)
        this.connStateListenerList.forEach {
            it.invoke(
                ConnState.CONNECTING
            )
        }
    }

    /**
     * Listeners are told DISCONNECTED before their list is cleared, so this is the last connection
     * event they receive.
     */
    override fun release() {
        this.connStateListenerList.forEach {
            it.invoke(
                ConnState.DISCONNECTED
            )
        }
        MeshBasic.release()
        this.btState?.release()
        this.btState = null
        this.removeEventListeners()
        deviceList.clear()
        this.connStateListenerList.clear()
        this.settingRequestListenerList.clear()
        this.permissionRequestListenerList.clear()
        this.statesCacheMap.clear()
    }


    override fun disconnect() {
        MeshBasic.disconnect()
    }


    /**
     * Runs a Wi-Fi scan on the given device, which must be the one logged in. If another device is
     * connected, it is put in idle mode and a connection to the target's MAC is requested. After a
     * fixed 10 s wait the login is checked: on a match the scan runs; otherwise onFinish gets
     * Timeout and autoConnect restores the default connection. An unknown deviceId reports Error.
     */
    override fun scanWlan(
        deviceId: String?,
        extraParam: Map<String, Any>?,
        onResult: (List<WlanBean>) -> Unit,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(
            TAG,
            "scanWlan deviceId:$deviceId connectedId:${MeshBasic.getConnectedDeviceId()}"
        )
        val deviceBean =
            this.deviceList.find { it.deviceId == deviceId } ?: run {
                onFinish?.invoke(FinishStates.Error.state)
                return
            }
        val mac = deviceBean.deviceInfo?.mac
        if (this.connected && deviceBean.deviceId == convertMacToId(MeshBasic.getConnectedDeviceId())) {
            doScanWlan(deviceBean.idInt!!, onResult, onFinish)
        } else {
            // dismiss current device
            if (this.connected) {
                MeshBasic.idleMode(true)
            }
            // doOnNext runs synchronously when subscribe is called. Only the check after the delay
            // runs later, on RxJava's default computation scheduler, so callbacks from that branch
            // arrive off the calling thread. The wait is not cut short by an earlier login.
            Observable.just(0L).doOnNext(object : Consumer<Long> {
                @Throws(Exception::class)
                override fun accept(o: Long) {
                    MeshBasic.autoConnect(mac)
                    connStateListenerList.forEach {
                        it.invoke(
                            ConnState.CONNECTING
                        )
                    }
                }
            }).delay(10000L, TimeUnit.MILLISECONDS).subscribe(object : Consumer<Long> {
                @Throws(Exception::class)
                override fun accept(o: Long) {
                    if (connected && deviceBean.deviceId == convertMacToId(
                            MeshBasic.getConnectedDeviceId()
                        )
                    ) {
                        doScanWlan(deviceBean.idInt!!, onResult, onFinish)
                    } else {
                        MeshBasic.stopScan()
                        onFinish?.invoke(
                            FinishStates.Timeout.state
                        )
                        autoConnect()
                    }
                }
            }) // time out

        }

    }

    private fun doScanWlan(
        deviceIdInt: Int,
        onSuccess: (List<WlanBean>) -> Unit,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "doScanWlan deviceIdIne:$deviceIdInt")
        val params = mapOf("deviceIdInt" to deviceIdInt)
        val task = ScanWlanTask(params, onSuccess, onFinish)
        with(task) {
            withMeshController(meshController)
        }
        runTask(task)
    }

    /**
     * Follows the same connect-then-wait flow as scanWlan, reporting failures through onFail:
     * Error for an unknown id, and Timeout when the target is not logged in after 10 s.
     */
    override fun connectWlan(
        deviceId: String?,
        map: Map<String, Any>,
        onSuccess: (DeviceListBean) -> Unit,
        onFail: ((Int) -> Unit)?
    ) {
        val deviceBean =
            this.deviceList.find { it.deviceId == deviceId } ?: run {
                onFail?.invoke(FinishStates.Error.state)
                return
            }
        val mac = deviceBean.deviceInfo?.mac
        if (this.connected && deviceBean.deviceId == convertMacToId(MeshBasic.getConnectedDeviceId())) {
            this.doConnectWlan(deviceBean, map, onSuccess, onFail)
        } else {
            // dismiss current
            if (this.connected) {
                MeshBasic.idleMode(true)
            }
            Observable.just(0L).doOnNext(object : Consumer<Long> {
                @Throws(Exception::class)
                override fun accept(o: Long) {
                    MeshBasic.autoConnect(mac)
                    connStateListenerList.forEach {
                        it.invoke(
                            ConnState.CONNECTING
                        )
                    }
                }
            }).delay(10000L, TimeUnit.MILLISECONDS).subscribe(object : Consumer<Long> {
                @Throws(Exception::class)
                override fun accept(o: Long) {
                    if (connected && deviceBean.deviceId == convertMacToId(
                            MeshBasic.getConnectedDeviceId()
                        )
                    ) {
                        doConnectWlan(deviceBean, map, onSuccess, onFail)
                    } else {
                        MeshBasic.stopScan()
                        onFail?.invoke(
                            FinishStates.Timeout.state
                        )
                        autoConnect()
                    }
                }
            })
        }
    }

    private fun doConnectWlan(
        deviceBean: DeviceListBean,
        map: Map<String, Any>,
        onSuccess: (DeviceListBean) -> Unit,
        onFinish: ((Int) -> Unit)?
    ) {
        // The caller's map is copied so that adding deviceId and deviceIdInt does not change it.
        // Both values must be non-null on the bean, or the !! throws.
        val params = HashMap(map)
        params["deviceId"] = deviceBean.deviceId!!
        params["deviceIdInt"] = deviceBean.idInt!!
        logd(TAG, "doConnectWlan $params")
        // On success, onSuccess receives the stored bean itself, whatever the task produced.
        val task = ConnectWlanTask(
            params,
            { onSuccess.invoke(deviceBean) },
            { onFinish?.invoke(it) }
        )
        with(task) {
            withMeshController(meshController)
        }
        runTask(task)
    }

    override fun addStateProvideListener(state: (List<DeviceListBean>) -> Unit) {
        this.stateProvideList.add(state)
    }

    /**
     * Synchronized on the manager instance, as is removeDeviceFromGroup, so the two cannot prepare
     * group edits at the same time.
     */
    @Synchronized
    override fun addDeviceToGroup(
        deviceIds: List<String>,
        groupId: String?,
        extraInfo: Map<String, Any>?,
        onResult: ((DeviceListBean) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) { // 添加设备到组
        logd(
            TAG,
            "addDeviceToGroup groupId:$groupId deviceIds:${deviceIds.toTypedArray().contentToString()}"
        )
        // 判断设备连接情况
        if (!this.connected) {
            onFinish?.invoke(FinishStates.Disconnected.state)
            return
        }
        // An unknown groupId creates a new group bean, built with the current time in milliseconds
        // as its first constructor argument. That bean is stored in deviceList only once the task
        // succeeds.
        var group = deviceList.find { it.deviceId == groupId }
        // 斟酌下是否向遥控器组添加设备时如果组未创建则顺便创建,暂时先创建
        logd(TAG, "addDeviceToGroup group:$group ")
        // 如果没有组，创建组
        if (group == null) {
            group = DeviceListBean(
                System.currentTimeMillis().toString(),
                type = DeviceType.GROUP.name,
                idInt = meshAddressGenerator.newAddress(1, deviceList
                    .filter { it.type == DeviceType.GROUP.name }
                    .mapNotNull { it.idInt?.minus(0x8000) })[0] + 0x8000,
                subList = mutableListOf(),
                networkFlags = NetFlag.addFlags(0, NetFlag.MESH.flag)
            )
        } else {
            // An existing group without an address gets one through the same 0x8000 offset scheme
            // as createGroupToRemote, and every existing group is marked with the MESH flag.
            if (group.idInt == null) {
                group.idInt =
                    meshAddressGenerator.newAddress(1, deviceList
                        .filter { it.type == DeviceType.GROUP.name }
                        .mapNotNull { it.idInt?.minus(0x8000) })[0] + 0x8000
            }
            group.networkFlags =
                NetFlag.addFlags(group.networkFlags, NetFlag.MESH.flag)
        }
        // 地址分配完成
        if (group.idInt == null) {
            onFinish?.invoke(FinishStates.NoEnoughAddress.state)
            return
        }
        // REMOTE groups need Bluetooth on, with extType compared case-insensitively. If it is off,
        // the caller gets BluetoothDisabled and setting listeners are asked to open Bluetooth
        // settings.
        if (group.extType?.uppercase() == GroupType.REMOTE.name && !this.isBluetoothEnabled()
        ) {
            onFinish?.invoke(FinishStates.BluetoothDisabled.state)
            settingRequestListenerList.forEach {
                it.invoke(
                    Settings.ACTION_BLUETOOTH_SETTINGS,
                    "bluetooth is off"
                )
            }
            return
        }
        // Only ids of known devices that have an address are sent. Unknown ids are dropped
        // silently, and an empty result reports DeviceNotFound.
        val targetIdInts =
            deviceList.filter { deviceIds.contains(it.deviceId) }.mapNotNull { it.idInt }
        if (targetIdInts.isEmpty()) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        val params = hashMapOf(
            "deviceIdInts" to targetIdInts,
            "groupIdInt" to group.idInt!!
        )

        // On success, each device whose idInt is among the addresses the task passes back is
        // cloned. The clone has deviceInfo, states, subList, attributes, customData,
        // willReportState and traits cleared, and is appended to the group's subList unless an
        // entry with the same deviceId is already there. The group needs a non-null subList here;
        // new groups start with an empty one.
        val task = AddDeviceToGroupTask(params, { deviceIdInts ->
            val cloneGrp = group.clone() as DeviceListBean
            val subList = mutableListOf<DeviceListBean>().apply { addAll(cloneGrp.subList!!) }
            this.deviceList.mapNotNull { device ->
                if (deviceIdInts.contains(device.idInt)) {
                    (device.clone() as DeviceListBean).let {
                        it.deviceInfo = null
                        it.states = null
                        it.subList = null
                        it.attributes = null
                        it.customData = null
                        it.willReportState = null
                        it.traits = null
                        it
                    }
                } else {
                    null
                }
            }.forEach { newOne ->
                // 去重
                if (subList.find { oldOne: DeviceListBean -> newOne.deviceId == oldOne.deviceId } == null) {
                    subList.add(newOne)
                }
            }
            // The stored group and the returned clone share the same new subList. Re-inserting the
            // stored group into deviceList is what keeps a newly created group.
            cloneGrp.subList = subList
            cloneGrp.networkFlags = NetFlag.addFlags(cloneGrp.networkFlags, NetFlag.MESH.flag)
            group.subList = subList
            group.networkFlags = NetFlag.addFlags(group.networkFlags, NetFlag.MESH.flag)
            deviceList.remove(group)
            deviceList.add(group)
            onResult?.invoke(cloneGrp)
        }, { onFinish?.invoke(it) })
        with(task) {
            this.withMeshController(meshController)
        }
        runTask(task)
    }

    @Synchronized
    override fun removeDeviceFromGroup(
        deviceIds: List<String>,
        groupId: String,
        extraInfo: Map<String, Any>?,
        onResult: ((DeviceListBean) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) { // 删除组下设备

        logd(
            TAG,
            "removeDeviceFromGroup groupId:$groupId deviceIds:${deviceIds.toTypedArray().contentToString()}"
        )
        // 判断当前蓝牙连接情况
        if (!this.connected) {
            onFinish?.invoke(FinishStates.Disconnected.state)
            return
        }
        // Unlike addDeviceToGroup, an unknown group is not created. It reports DeviceNotFound, and
        // so does a group with no idInt.
        val group = deviceList.find { it.deviceId == groupId }
        if (group == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        if (group.extType?.uppercase() == GroupType.REMOTE.name && !this.isBluetoothEnabled()) {
            onFinish?.invoke(FinishStates.BluetoothDisabled.state)
            settingRequestListenerList.forEach {
                it.invoke(
                    Settings.ACTION_BLUETOOTH_SETTINGS,
                    "bluetooth is off"
                )
            }
            return
        }
        val targetIdInts =
            deviceList.filter { deviceIds.contains(it.deviceId) }
                .mapNotNull { it.idInt }
        if (targetIdInts.isEmpty()) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        val params = hashMapOf<String, Any>(
            "deviceIdInts" to targetIdInts
        )
        val idInt = group.idInt ?: run {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        params["groupIdInt"] = idInt
        val task = RemoveDeviceFromGroupTask(
            params, { deviceIdInts: List<Int> ->
                val cloneGrp = group.clone() as DeviceListBean
                val subList = ArrayList(cloneGrp.subList!!)
                subList.removeAll { deviceIdInts.contains(it.idInt) }
                cloneGrp.subList = subList
                group.subList = subList
                deviceList.remove(group)
                deviceList.add(group)
                onResult?.invoke(cloneGrp)
            }, { onFinish?.invoke(it) }
        )
        with(task) {
            withMeshController(meshController)
        }
        runTask(task)
    }


    private fun onBluetoothEnabled() {
        logd(TAG, "onBluetoothEnabled")
        // Reconnecting on adapter power-on goes through autoConnect, so it is skipped while a bind
        // is running.
        this.autoConnect()
    }

    private fun onBluetoothDisabled() {
        logd(TAG, "onBluetoothDisabled")
        // Any running bind or discovery is ended with BluetoothDisabled before the flags are
        // reset. Connection listeners then hear DISCONNECTED, mesh devices are marked offline, and
        // the discovery and bind lists are emptied.
        if (this.isBinding) {
            this.onBindFinishCallback?.invoke(FinishStates.BluetoothDisabled.state)
        }
        if (this.isDiscovering) {
            this.onDiscoverFinish?.invoke(FinishStates.BluetoothDisabled.state)
        }
        this.connStateListenerList.forEach {
            it.invoke(
                ConnState.DISCONNECTED
            )
        }
        this.allDeviceOffline()
        this.isBinding = false
        this.isDiscovering = false
        this.discoveredDeviceList.clear()
        this.toBindDeviceIdList.clear()
        this.bindSucDeviceIdList.clear()
    }

    private fun onLeScan(deviceInfo: DeviceInfo?) {
        logd(TAG, "onLeScan")
        // Every scan result is appended without de-duplication, but it reaches the discovery
        // callback only when the active parser produces a bean for it.
        deviceInfo?.let {
            this.discoveredDeviceList.add(it)
            this.deviceBeanFromInfo(it)?.let { it1 -> this.onDiscoverResponse?.invoke(listOf(it1)) }
            logd(
                TAG, "onLeScan--discoveredDeviceList:${this.discoveredDeviceList}"
            )
        }
    }

    private fun onLeScanTimeout() {
        this.doStopDiscover(false)
    }

    private fun onLeScanComplete() {
        this.doStopDiscover(false)
    }

    private fun onNetworkLocationEnableRequest() {
        logd(TAG, "onNetworkLocationEnableRequest")
        this.settingRequestListenerList.forEach {
            it.invoke(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                "needs location service on!"
            )
        }
    }

    private fun onCoarseLocationPermissionRequest() {
        logd(TAG, "onCoarseLocationPermissionRequest")
        this.connStateListenerList.forEach {
            it.invoke(
                ConnState.IDLE
            )
        }
        this.permissionRequestListenerList.forEach {
            it.invoke(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                "needs location permission!"
            )
        }
    }

    /**
     * 更新完成
     */
    private fun onMeshUpdateAllCompleted() {
        MeshBasic.updateNotification(byteArrayOf(1))
        // 更新完成后需要将isBinding置为false，否则无法连接设备
        this.isBinding = false
        // Emptying the pending list means any late success or failure event for this batch is
        // ignored. The callbacks are then dropped so they fire for this bind only.
        this.toBindDeviceIdList.clear()
        this.onBindFinishCallback?.invoke(FinishStates.Finish.state)
        MeshBasic.autoConnect(null)
        this.onBindFailCallback = null
        this.onBindResultCallback = null
        this.onBindFinishCallback = null
        this.syncTime()
    }

    /**
     * 设备状态改变: 处理绑定结果及连接状态
     */
    private fun onDeviceStatusChanged(deviceInfo: DeviceInfo?) {
        logd(TAG, "onDeviceStatusChanged device:${deviceInfo?.meshAddress} " +
                "${deviceInfo?.macAddress} ${deviceInfo?.status}")
        // Bind results are matched by converted MAC against toBindDeviceIdList. Connection states
        // reach listeners only while no bind is running, except errors, which are always passed
        // on.
        when (deviceInfo?.status) {
            10 -> { // 绑定成功
                // A success moves the device from the discovery list into deviceList and records
                // it, so a failure event for the same device arriving afterwards is ignored.
                if (this.toBindDeviceIdList.contains(convertMacToId(deviceInfo!!.macAddress))) {
                    discoveredDeviceList.remove(deviceInfo) // 删除已绑定的设备
                    this.bindSucDeviceIdList.add(convertMacToId(deviceInfo.macAddress)) // 记录已绑定的设备
                    this.deviceBeanFromInfo(deviceInfo)?.let {
                        deviceList.add(it)
                        this.onBindResultCallback?.invoke(listOf(it))
                    }
                }
            }
            12 -> { // 绑定失败
                if (this.toBindDeviceIdList.contains(convertMacToId(deviceInfo!!.macAddress))
                    && !this.bindSucDeviceIdList.contains(convertMacToId(deviceInfo.macAddress))
                ) {
                    this.deviceBeanFromInfo(deviceInfo)?.let {
                        this.onBindFailCallback?.invoke(listOf(it))
                    }
                }
            }
            0, 1 -> { // 连接中
                if (!this.isBinding) {
                    this.connStateListenerList.forEach {
                        it.invoke(
                            ConnState.CONNECTING
                        )
                    }
                }
            }
            3 -> { // 登录
                logd(TAG, "STATUS_LOGIN ")
                if (!this.isBinding) {
                    this.connStateListenerList.forEach {
                        it.invoke(
                            ConnState.CONNECTED
                        )
                    }
                    if (MeshBasic.isLogin()) {
                        logd(
                            TAG, "STATUS_LOGIN isBridgeConnected"
                        )
                        // While an OTA is running, time sync on login is skipped, and the return
                        // leaves the whole handler.
                        if (this.meshOtaHandler.isOtaRunning) {
                            return
                        }
                        this.syncTime()
                    }
                }
            }
            4 -> { // 登出
                if (!this.isBinding) {
                    this.connStateListenerList.forEach {
                        it.invoke(
                            ConnState.DISCONNECTED
                        )
                    }
                }
                // Runs even during binding, so every mesh device is marked offline on any logout.
                this.allDeviceOffline()
            }
            5 -> {
                this.connStateListenerList.forEach {
                    it.invoke(
                        ConnState.ERROR
                    )
                }
            } // 错误
        }
    }

    private fun onMeshOffline() {
        logd(TAG, "onMeshOffline")
        this.connStateListenerList.forEach {
            it.invoke(
                ConnState.DISCONNECTED
            )
        }
        // Going offline clears isBinding, which lets autoConnect run again even if the mesh update
        // never completed.
        this.isBinding = false
    }

    private fun onMeshError() {
        logd(TAG, "onMeshError")
    }

    /**
     * 处理返回的通知
     * @param notificationInfo NotificationInfo
     */
    private fun onMeshNotification(notificationInfo: NotificationInfo?) {
        // Payload bytes are widened to unsigned values first, so a byte of -1 becomes 255. The two
        // listed opcodes update stored device state before tasks and command listeners see the
        // notification.
        notificationInfo?.let { info ->
            val params =
                info.params.map { (it.toInt() and 0xFF) }.toIntArray()
            logd(
                TAG, "onMeshNotification params:" + Arrays.toString(
                    params
                )
            )
            when (info.opcode) {
                0xDC, 0xEB -> {
                    onStatusReport(info.opcode, info.src, params)
                }
                else -> {
                }
            }
            // Tasks get only the low byte of the source address, so 0x0123 becomes 0x23. Command
            // listeners get the full src.
            taskList.forEach { task ->
                task.onMessage(info.opcode, info.src and 0xFF, params)
            }
            commandListenerList.forEach {
                it.invoke( mapOf( "data" to params, "opcode" to info.opcode, "src" to info.src ))
            }
        }
    }

    private fun allDeviceOffline() {
        // Devices with the MESH network flag have states.online set to false in place. Beans
        // without states are still included in the single listener call, unchanged.
        val allOfflineList = deviceList.filter { NetFlag.isNetSp( it.networkFlags, NetFlag.MESH ) }
            .map { it.apply { states?.online = false }}

        if (allOfflineList.isNotEmpty()) {
            stateProvideList.forEach { it.invoke(allOfflineList) }
        }
    }

    private fun deviceWithStateFrom(
        device: DeviceListBean?,
        statesBean: StatesBean
    ): DeviceListBean? { // 从缓存中恢复状态
        if (device != null) {
            device.states = statesBean
        }
        return device
    }


    /**
     * 根据传入的设备更新状态
     * @param devices List<DeviceListBean> 设备列表
     *
     */
    private fun updateDevicesStatus(devices: List<DeviceListBean>) {
        // Runs only while logged in. Addresses are sent in batches of at most nine, each as a byte
        // array starting with 1 followed by the addresses truncated to one byte. Twenty addresses
        // give three requests covering indices 0-8, 9-17 and 18-19, and an address 0x0123 is sent
        // as 0x23.
        val deviceIds =
            devices.mapNotNull { it.idInt }
        if (this.connected) {
            // 一次最多查询九个
            val batchFrom = { seq: Int, list: List<Int> ->
                var bound = seq + 9

                if (bound > list.size) {
                    bound = list.size
                }
                list.subList(seq, bound)
            }
            for (i in deviceIds.indices step 9) {
                val batch = batchFrom(i, deviceIds)
                MeshBasic.updateNotification(byteArrayOf(1, *(batch.map { it.toByte() })
                    .toByteArray()))
            }
        }
    }

    internal fun parseStatus(params: IntArray): StatesBean {
        return this.statusParser.parse(params)
    }

    /**
     * Merges a parsed status into the stored bean with that address. The first status is stored as
     * is; later ones always overwrite online but change on, brightness and color only when the new
     * value is non-null. Returns the stored bean, or null when no device has that address.
     */
    internal fun deviceWithStateFrom(deviceIdInt: Int, statesBean: StatesBean): DeviceListBean? {
        val device = deviceList.find { it.idInt == deviceIdInt }
        if (device != null) {
            if (device.states == null) {
                device.states = statesBean
            } else {
                device.states?.online = statesBean.online
                if (statesBean.on != null) {
                    device.states?.on = statesBean.on
                }
                if (statesBean.brightness != null) {
                    device.states?.brightness = statesBean.brightness
                }
                if (statesBean.color != null) {
                    device.states?.color = statesBean.color
                }
            }
        }
        return device
    }

    private fun onStatusReport(
        ops: Int,
        srcAddress: Int,
        params: IntArray
    ) { // 状态改变
        // The first payload value is taken as the device address. Parsing and merging happen
        // inside the listener loop, so with no state listeners the stored state is not updated,
        // and with several listeners the same status is parsed and merged once per listener.
        stateProvideList.forEach { stateProvide ->
            this@MeshManager.deviceWithStateFrom(params[0], this@MeshManager.parseStatus(params))
                ?.let { device ->
                    logd(
                        TAG,
                        "STATUS_REPORT id:${device.deviceId} idInt:${device.idInt} state:${device.states}"
                    )
                    stateProvide.invoke(listOf(device))
                }
        }
    }


    /**
     * 同步时间
     */
    private fun syncTime() {
        // Called after a bind completes and after each login outside binding and OTA.
        logd(TAG, "syncTime")
        val task = SyncTimeTask()
        with(task) {
            withMeshController(meshController)
        }
        runTask(task)
    }

    internal fun sendData(ops: Int, devAddress: Int, data: ByteArray, immediate: Boolean = false) {
        logd(
            TAG,
            "sendData  ops:$ops,devAddress:$devAddress,data:${data.toTypedArray().contentToString()}"
        )
        // immediate selects MeshBasic.sendCommandImmediate instead of sendCommand; no result comes
        // back to the caller.
        if (!immediate)
            MeshBasic.sendCommand(ops, devAddress, data)
        else {
            MeshBasic.sendCommandImmediate( ops , devAddress, data )
        }
    }

    internal fun buildCommand( ops: Int, devAddress: Int, data: ByteArray, encrypt: Boolean? = false ) : ByteArray {
        logd(
            TAG,
            "buildCommand: ops:${ops} devAddress:${devAddress} data:${data.contentToString()} encrypt:${encrypt}"
        )

        // ops is narrowed to one byte, so 0x1DC is built as 0xDC.
        return MeshBasic.buildCommand(ops.toByte(),devAddress,data,encrypt)
    }

    private fun deviceBeanFromInfo(deviceInfo: DeviceInfo): DeviceListBean? { // 转换为DeviceListBean

        // The legacy parser is used only when useLegacyDeviceType holds a Boolean true. A string
        // "true" or a missing key selects the default parser.
        if (baseInfo.containsKey("useLegacyDeviceType") && baseInfo["useLegacyDeviceType"] is Boolean && baseInfo["useLegacyDeviceType"] as Boolean) {
            return legacyDeviceInfoParser.parse(deviceInfo)
        }
        return deviceInfoParser.parse(deviceInfo)
    }

    private fun convertMacToId(macAddress: String?): String {
        // Strips colons and lowercases, so AA:BB:CC:DD:EE:FF becomes aabbccddeeff; a null MAC
        // gives an empty string.
        return macAddress?.replace(":", "")?.lowercase() ?: ""
    }

    private fun typeFromInfo(deviceInfo: DeviceInfo): String {
        return OriginType.fromProductId(deviceInfo.productUUID).deviceType.name
    }

    private fun traitsFromInfo(deviceInfo: DeviceInfo): List<String> {
        return OriginType.traitsFromProductId(deviceInfo.productUUID)
    }

}
