/*
 * Acts as the central device manager: it builds one Manager per network channel (NetFlag) through
 * a replaceable factory, keeps a shared in-memory device set, and fans events from those managers
 * out to caller-registered listener lists. Calls must run in order: construction; then init(),
 * which loads the managers from the config map and wires their listeners; then with(), which
 * supplies the BaseModule; then start(), which pushes stored credentials, auto-connects and adds
 * default scenes. Device operations such as grouping, binding, unbinding, renaming and deleting
 * pick a manager from the device's network flags or from a compat map. They write their results
 * back to the server through the admin (WAN) manager's upload and delete calls. destroy() clears
 * the device set and releases every manager so that init can run again.
 */
package com.telbevan.iot.core

import android.content.Context
import com.telbevan.iot.AddressHolder
import com.telbevan.iot.api.AdminManager
import com.telbevan.iot.api.CompatController
import com.telbevan.iot.api.ConnState
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.DeviceSource
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.InitState
import com.telbevan.iot.api.IotManager
import com.telbevan.iot.api.IotOtaHandler
import com.telbevan.iot.api.Manager
import com.telbevan.iot.api.ManagerConnectStates
import com.telbevan.iot.api.MessageDebugger
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.RemoteControllerManager
import com.telbevan.iot.api.SystemRequest
import com.telbevan.iot.api.TransparentHandler
import com.telbevan.iot.api.bean.AttributesBean
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.NameBean
import com.telbevan.iot.api.bean.StatesBean
import com.telbevan.iot.api.bean.WlanBean
import com.telbevan.iot.core.factory.DefaultManagerFactory
import com.telbevan.iot.https.module.BaseModule
import com.telbevan.iot.library.log.Logger
import com.telbevan.iot.library.log.logd
import com.telbevan.iot.library.utils.StringUtils
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The constructor context is used only by the lazy OTA handler and by contextRef; no other work
 * happens until init() is called.
 */
class IotManagerImpl(context: Context) : IotManager {
    /**
     * Set only through with(); start() throws when it is still unset, and the LAN branch of
     * connectWlan reads the locale from it.
     */
    private lateinit var baseModule: BaseModule

    /**
     * Built on first access, which runs init with the constructor context; start() calls init
     * again with contextRef, and destroy() calls release, which builds the handler first if it was
     * never touched.
     */
    override val iotOtaHandler: IotOtaHandler by lazy {
        IotOtaHandlerImpl(this).apply {
            init(context)
        }
    }
    internal val TAG = "IotManagerImpl"

    /**
     * Created on a background thread by the init block below, so it can still be null right after
     * construction; every use goes through ?. and is skipped in that case.
     */
    private var log: Logger? = null
    /**
     * Copied into each MessageDebugger manager once, during initManagers; changing it afterwards
     * does not reach managers that are already initialised.
     */
    override var debugEnabled: Boolean = false

    /**
     * The managers' message callbacks read these fields each time they fire, so replacing the
     * listeners after init still takes effect.
     */
    private var onDebugSendListener: ((String, String) -> Unit)? = null
    private var onDebugReceiveListener: ((String, String) -> Unit)? = null
    override fun setOnMessageListener(
        onSend: ((String, String) -> Unit)?,
        onReceive: ((String, String) -> Unit)?
    ) {
        onDebugSendListener = onSend
        onDebugReceiveListener = onReceive
    }

    //configMap的requiredNetFlags标记至少要用到的网络通道，比如只使用mesh,lan,wan
    private var configMap: Map<String, Any> = mapOf(
        "requiredNetFlags" to NetFlag.addFlags(
            flags = *intArrayOf(
                //Mesh类型在编译期确定
                (if (BuildConfig.MESH_IMPLEMENTATION == "mesh") NetFlag.MESH else NetFlag.SIGMESH).flag,
                NetFlag.WAN.flag,
                NetFlag.LAN.flag
            )
        )
    )

    /**
     * Runs on a background thread so that creating the remote logger does not block the
     * constructor.
     */
    init {
        doAsync {
            log = Logger("ServerSysLog")
            log?.enabled = true
        }
    }

    /**
     * A non-empty map replaces the defaults completely; a null or empty map keeps the default
     * requiredNetFlags, which is MESH or SIGMESH (chosen by the build's MESH_IMPLEMENTATION) plus
     * WAN and LAN. The map is read only during the first successful init.
     */
    override fun init(context: Context, configMap: Map<String, Any>?, onInitState: ((InitState) -> Unit)?) {
        //init配置请求通道，当通过配置项
        if (!configMap.isNullOrEmpty()) {
            this.configMap = configMap
        }
        init(onInitState)
    }

    /**
     * Shared device state. Entries are deduplicated by DeviceListBean equality, and iteration
     * works on a snapshot, so loops here can add or remove entries without a
     * concurrent-modification error. Several methods replace an entry by calling remove and then
     * add.
     */
    val deviceList = CopyOnWriteArraySet<DeviceListBean>()
    /**
     * These lists are filled through addDevicesProvideListener; unbindDevice calls onDeleteList
     * directly.
     */
    internal val onSyncList = arrayListOf<(List<DeviceListBean>) -> Unit>()
    internal val onRefreshList = arrayListOf<(List<DeviceListBean>) -> Unit>()
    internal val onDeleteList = arrayListOf<(List<DeviceListBean>) -> Unit>()
    /**
     * Read only by mStateListener, which is the last step of handleOnStateChange.
     */
    private val onStateList = arrayListOf<(List<DeviceListBean>) -> Unit>()
    /**
     * One manager per channel, filled by loadModulesFromConfig; a key that is loaded again
     * replaces the earlier manager.
     */
    val managerMapList = HashMap<NetFlag, Manager>()
    /**
     * The WAN entry when it implements AdminManager, otherwise null. While it is null, every
     * operation that checks adminManager?.connected reports ServerDisconnected, and uploads or
     * deletes do nothing.
     */
    var adminManager: AdminManager? = null
    var adminController: Controller? = null

    /**
     * Weak, so this object does not keep the context alive; loadModulesFromConfig, initManagers
     * and start dereference it with !! and assume it is still reachable.
     */
    internal var contextRef = WeakReference(context)

    /**
     * Both are lazy; with() gives them the BaseModule and this manager.
     */
    internal val iotController: IotControllerImpl by lazy { IotControllerImpl() }
    val iotExternalSceneManager: IotExternalSceneManager? by lazy { IotExternalSceneManager() }

    /**
     * Finds the remote in deviceList and routes the call to the manager for its network flags;
     * only a RemoteControllerManager can create the group. Unknown ids give DeviceNotFound, and
     * other managers give NotSupported.
     */
    override fun createGroupToRemote(
        remoteId: String, groupNum: Int,
        onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?
    ) {
        val remote = deviceList.firstOrNull { it.deviceId == remoteId }
        if (remote == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        val netFlag = NetFlag.fromFlag(remote.networkFlags)
        val manager = getManager(netFlag)
        if (manager == null || manager !is RemoteControllerManager) {
            onFinish?.invoke(FinishStates.NotSupported.state)
            return
        }
        // The result's subList is treated as non-null. It is pushed to every DeviceSource manager
        // and uploaded with its parent groups, and then the remote itself is uploaded in a
        // separate call before onResult runs.
        manager.createGroupToRemote(remoteId, groupNum, {
            managerMapList.forEach { (_, source) ->
                if (source is DeviceSource) {
                    source.onSyncDevices(it.subList!!)
                }
            }
            uploadDevices(it.subList!!)
            uploadDevices(listOf(it))
            onResult?.invoke(it)
        }, { onFinish?.invoke(it) })
    }

    /**
     * Uses the same lookup and capability check as createGroupToRemote, but only passes the
     * manager's finish code on to the caller.
     */
    override fun addGroupListToRemote(
        remoteId: String, groupIdIntList: List<Int>,
        onFinish: ((Int) -> Unit)?
    ) {
        val remote = deviceList.firstOrNull { it.deviceId == remoteId }
        if (remote == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        val netFlag = NetFlag.fromFlag(remote.networkFlags)
        val manager = getManager(netFlag)
        if (manager == null || manager !is RemoteControllerManager) {
            onFinish?.invoke(FinishStates.NotSupported.state)
            return
        }
        manager.addGroupListToRemote(remoteId, groupIdIntList) {
            onFinish?.invoke(it)
        }
    }

    /**
     * Returns a copy, so callers can keep or change the list without touching deviceList.
     */
    override fun getAllDevice(): List<DeviceListBean> {
        return deviceList.toList()
    }

    /**
     * Keeps each map key whose manager reports connected and then drops NONE. For example, with
     * MESH and WAN connected and LAN down the result holds MESH and WAN, in the HashMap's
     * iteration order.
     */
    override fun getConnectedNets(): MutableList<NetFlag> {
        val connectedNets = managerMapList.map {
            (if (getManager(it.key)?.connected == true) it.key else null)
        }.toMutableList().filterNotNull().toMutableList()
        return connectedNets.filterNot { it == NetFlag.NONE }.toMutableList()
    }

    /**
     * Checks initialized first, so a second call returns early and never calls onInitState;
     * destroy() clears the flag. loadModulesFromConfig must run before initManagers, because
     * initManagers walks the map that it fills.
     */
    private fun init(onInitState: ((InitState) -> Unit)?) {
        logd(TAG, "init initialized:$initialized")
        // Waits one second before using log, which is created asynchronously in the init block; if
        // log is still null, ?. drops the message.
        doAsync {
            Thread.sleep(1000)
            log?.debug("init hello from App !")
        }
        if (initialized.get()) return
        initialized.set(true)
        loadModulesFromConfig()
        initManagers()

        onInitState?.invoke(InitState.Initialized)
    }

    /**
     * Lazy, so these are only created when initManagers hands them to the admin manager.
     */
    private val mDeviceProvideOnSync by lazy { DeviceProvideOnSyncListener(this) }
    private val mDeviceProvideOnRefresh by lazy { DeviceProvideOnRefreshFactory(this)() }
    private val mDeviceProvideOnDelete by lazy { DeviceProvideOnDeleteFactory(this)() }
    /**
     * One instance is registered on every SystemRequest manager; it forwards each permission
     * request to all listeners in permissionReqList.
     */
    private val mPermissionListener = object : (String, String) -> Unit {
        override fun invoke(permission: String, msg: String) {
            logd(TAG, "mPermissionListener permission:$permission")
            permissionReqList.forEach { cbk ->
                cbk.invoke(permission, msg)
            }
        }
    }
    /**
     * Works like mPermissionListener, but forwards setting requests to settingReqList.
     */
    private val mSettingListener = object : (String, String) -> Unit {
        override fun invoke(setting: String, msg: String) {
            logd(TAG, "mSettingListener setting:$setting")
            settingReqList.forEach { cbk ->
                cbk.invoke(setting, msg)
            }
        }
    }

    /**
     * Managers report only a ConnState. The channel comes from the NetFlag captured when the
     * listener was registered, and callers receive the state's int value.
     */
    internal val mConnStateListener = object : (NetFlag, ConnState) -> Unit {
        override fun invoke(type: NetFlag, state: ConnState) {
            logd(TAG, "mConnStateListener type:$type state:$state")
            connStateList.forEach { cbk ->
                cbk.invoke(type, state.state)
            }
        }
    }
    /**
     * Forwards the list that handleOnStateChange computed to every listener added through
     * addStatesProvideListener.
     */
    private val mStateListener = object : (List<DeviceListBean>) -> Unit {
        override fun invoke(devices: List<DeviceListBean>) {
            onStateList.forEach { cbk ->
                cbk.invoke(devices)
            }
        }
    }

    /**
     * These are plain ArrayLists, filled and emptied by the public add and remove methods below.
     */
    private val permissionReqList = arrayListOf<(String, String) -> Unit>()
    private val settingReqList = arrayListOf<(String, String) -> Unit>()
    private val connStateList = arrayListOf<(NetFlag, Int) -> Unit>()

    /**
     * getWanController returns adminController, because getController treats WAN as a special
     * case.
     */
    fun getMeshController(): Controller? = getController(NetFlag.MESH)
    fun getLanController(): Controller? = getController(NetFlag.LAN)
    fun getWanController(): Controller? = getController(NetFlag.WAN)

    /**
     * Converts the channel name with NetFlag.fromNet and then delegates to the NetFlag overload.
     */
    fun getController(net: String): Controller? {
        return getController(NetFlag.fromNet(net))
    }

    fun getManager(net: String): Manager? {
        return getManager(NetFlag.fromNet(net))
    }

    /**
     * WAN always resolves to the admin controller; every other channel resolves to the controller
     * of its mapped manager, or null when no manager is loaded.
     */
    fun getController(net: NetFlag): Controller? {
        return if (net == NetFlag.WAN) {
            adminController
        } else {
            val manager: Manager? = managerMapList[net]
            manager?.controller
        }
    }

    fun getManager(net: NetFlag): Manager? = managerMapList[net]
    fun getMeshManager(): Manager? = getManager(NetFlag.MESH)
    fun getLanManager(): Manager? = getManager(NetFlag.LAN)

    /**
     * canNetUse needs both a connected manager and a controller; for example, a connected LAN
     * manager whose controller is null gives false.
     */
    private val managerConnectStates = object : ManagerConnectStates {
        override fun isNetConnected(netFlag: NetFlag): Boolean {
            val manager = getManager(netFlag)
            return manager?.connected ?: false
        }

        override fun canNetUse(netFlag: NetFlag): Boolean {
            return isNetConnected(netFlag) && getController(netFlag) != null
        }
    }

    /**
     * Mesh wins whenever its manager is connected. WAN stands in for Mesh only when the caller
     * asks for compat mode, a gateway is known and the admin manager is connected. For example, a
     * MESH|WAN device with Mesh down and useCompat false gives NONE.
     */
    fun getControlNet(device: DeviceListBean, useCompat: Boolean? = false): NetFlag {
        val flag = device.networkFlags
        val controlNet: NetFlag =
            if (NetFlag.isWanSp(flag) && NetFlag.isMeshSp(flag)) {
                //远程和局域网都具备
                if (getMeshManager()?.connected ?: false) {
                    //优先局域网
                    NetFlag.MESH
                } else {
                    // useCompat is nullable, and null counts as false here, the same as the
                    // default.
                    if (useCompat == true && hasMeshGateway() && (adminManager?.connected == true)) {
                        //使用Wan协议兼容Mesh
                        NetFlag.WAN
                    } else {
                        //局域网不可达
                        NetFlag.NONE
                    }
                }
            } else if (NetFlag.isMeshSp(flag)) {
                //仅局域网
                if (getMeshManager()?.connected ?: false) NetFlag.MESH else NetFlag.NONE
            } else if (NetFlag.isWanSp(flag)) {
                //仅远程
                if (adminManager?.connected ?: false) NetFlag.WAN else NetFlag.NONE
            } else {
                // A device that supports neither Mesh nor WAN gets NONE, whatever the connection
                // state.
                NetFlag.NONE
            }
        return controlNet
    }

    /**
     * Checks only that a gateway entry exists; it does not check whether the gateway is online.
     */
    fun hasMeshGateway(): Boolean {
        return deviceList.any { it.type == DeviceType.GATEWAY.name }
    }

    fun hasMeshGateOnline(): Boolean {
        return getOnlineMeshGateway() != null
    }

    /**
     * False for a null id or an unknown id, and for any device whose type is not GATEWAY.
     */
    fun isMeshGateway(deviceId: String?): Boolean {
        return deviceList.firstOrNull { it.deviceId == deviceId }?.type == DeviceType.GATEWAY.name
    }

    fun isMeshGateway(device: DeviceListBean): Boolean {
        return isMeshGateway(device.deviceId)
    }

    fun getMeshGateway(): DeviceListBean? {
        return deviceList.firstOrNull { it.type == DeviceType.GATEWAY.name }
    }

    /**
     * Online means activeFlags is non-null and non-zero, so the gateway is active on at least one
     * channel as tracked by handleOnStateChange.
     */
    fun getOnlineMeshGateway(): DeviceListBean? {
        return deviceList.firstOrNull {
            it.type == DeviceType.GATEWAY.name && it.states?.activeFlags != null && it.states?.activeFlags != 0
        }
    }

    /**
     * Used by getCompatMap to group devices by channel; it can be replaced at any time, and the
     * next getCompatMap call uses the new strategy.
     */
    private var controlDistributeStrategy = DefControlDistributeStrategy(this)
    fun getControlDistributeStrategy() = controlDistributeStrategy
    fun setControlDistributeStrategy(strategy: DefControlDistributeStrategy) {
        controlDistributeStrategy = strategy
    }

    /**
     * Guards the private init and is cleared by destroy.
     */
    private val initialized = AtomicBoolean(false)
    /**
     * Resolves the admin manager first, then initialises every loaded manager and subscribes to
     * its permission, setting, debug, connection, state and command callbacks.
     */
    private fun initManagers() {
        adminManager = managerMapList[NetFlag.WAN] as? AdminManager
        adminController = adminManager?.controller
        managerMapList.forEach { (netFlag, manager) ->
            logd(TAG, "init managerMapList forEach netFlag:$netFlag")
            // All managers are initialised with the same context, and the loop assumes that
            // context is still alive.
            manager.init(contextRef.get()!!)
            if (manager is SystemRequest) {
                //接收子管理请求权限
                manager.addPermissionRequestListener(mPermissionListener)
                manager.addSettingRequestListener(mSettingListener)
            }
            if (manager is MessageDebugger) {
                manager.debugEnabled = debugEnabled
                //消息回调
                manager.setOnMessageListener({ topic, message ->
                    onDebugSendListener?.invoke(topic, message)
                }, { topic, message ->
                    onDebugReceiveListener?.invoke(topic, message)
                })
            }
            //接收子管理连接状态
            manager.addConnStateListener { it -> mConnStateListener(netFlag, it) }
            manager.addStateProvideListener { it -> handleOnStateChange(netFlag, it) }
            manager.addCommandListener { it -> handleOnCommand(netFlag, it) }
        }
        //接收Admin服务的设备列表同步
        adminManager?.deviceProvideListener(mDeviceProvideOnSync, mDeviceProvideOnRefresh, mDeviceProvideOnDelete)

        // At JVM shutdown destroy() runs on the hook thread; every run of initManagers registers
        // one more hook.
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                super.run()
                logd(TAG, "init addShutdownHook run")
                destroy()
            }
        })
    }

    /**
     * Read only by loadModulesFromConfig, so a replacement factory must be set before the first
     * init.
     */
    private var managerFactory = DefaultManagerFactory()
    fun getManagerFactory(): DefaultManagerFactory = managerFactory
    fun setManagerFactory(factory: DefaultManagerFactory) {
        managerFactory = factory
    }

    /**
     * A missing key gives 0, and a value that is not an Int throws inside the try, which is caught
     * and also gives 0; that number is then passed to the factory.
     */
    private fun loadModulesFromConfig() {
        //配置请求的网络通道
        val requiredNetFlags = try {
            if (configMap.containsKey("requiredNetFlags"))
                (configMap["requiredNetFlags"] as Int) else 0
        } catch (e: Exception) {
            e.printStackTrace()
            0
        }

        // New entries overwrite existing keys, and managers already stored under other keys remain
        // in the map.
        val newManagers = managerFactory.createManagers(contextRef.get()!!, requiredNetFlags)
        logd(TAG, "loadModulesFromConfig requiredNetFlags:$requiredNetFlags map:${newManagers.map { "${it.key} ${it.value::class.java.name}" }.toTypedArray().contentToString()}")
        newManagers.forEach {
            managerMapList[it.key] = it.value
        }
    }

    /**
     * Synchronized on this instance, which is the same lock that handleOnStateChange uses; the
     * nested call below works because JVM monitors are reentrant.
     */
    @Synchronized
    internal fun handleOnCommand(netFlag: NetFlag, data: Map<String, Any>) {
        logd(TAG, "handleOnCommand")
        // A payload without a String under "net" is dropped without any callback.
        val net = try {
            if (data.containsKey("net"))
                data["net"] as String else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return
        // The parser comes from the channel named in the payload, but the parsed states are
        // reported under netFlag, the channel that delivered the command.
        val controller: Controller? = getController(NetFlag.fromNet(net))
        //透传指令解析为设备状态
        if (controller is TransparentHandler) {
            val statesHexMapList = try {
                data["statesHexMapList"] as List<Map<String, Any>>
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: return
            // For each entry, statesHex is parsed and the device is matched by idInt. A clone
            // carries the new states, so the bean in deviceList is not changed here. Entries that
            // cannot be parsed or matched become null and are filtered out.
            val devices = statesHexMapList.map {
                var d: DeviceListBean? = null
                if (it.containsKey("statesHex") && it["statesHex"] is String) {
                    val resultMap = controller.parseCommand(it["statesHex"] as String)
                    val activeFlags = if (it.containsKey("activeFlags") && it["activeFlags"] is Int)
                        it["activeFlags"] as Int else 0
                    if (resultMap.containsKey("states") && resultMap.containsKey("deviceIdInt")) {
                        d = (deviceList.firstOrNull { device ->
                            device.idInt == resultMap["deviceIdInt"] as Int
                        }?.clone() as DeviceListBean?)?.apply {
                            states = resultMap["states"] as StatesBean
                        }
                    }
                }
                d
            }.toMutableList().filterNotNull().toMutableList()
            //上报状态回调
            handleOnStateChange(netFlag, devices)
        }
    }

    /**
     * Applies state reports from one channel to the matching entries in deviceList. It keeps each
     * device's activeFlags bitmask up to date for that channel and tracks how many Mesh gateways
     * are still active on WAN.
     */
    @Synchronized
    internal fun handleOnStateChange(netFlag: NetFlag, states: List<DeviceListBean>) {
        //取Mesh && WAN在线网关数量
        val gatewayWanOnlineSize = { deviceList.filter { it -> it.type == DeviceType.GATEWAY.name && NetFlag.isMeshSp(it.networkFlags) && NetFlag.hasFlags(it.states?.activeFlags, NetFlag.WAN.flag) }.size }
        logd(TAG, "handleOnStateChange $netFlag states.size ${states.size}")
        var gwWanOnlineSize = gatewayWanOnlineSize()
        //从状态中去除无效状态
        val changedDevices = states.filter { it.states != null }
            //映射为列表状态
            .map {
                // Reports whose states are null are filtered out above, and reports for ids that
                // are not in deviceList are dropped here.
                val device = deviceList.firstOrNull { device ->
                    device.deviceId == it.deviceId
                } ?: return@map null
                // The old mask must be read before the next line replaces the whole states object.
                // Example: the old mask is MESH and a WAN online report arrives, so the new mask
                // is MESH|WAN; a later WAN offline report gives MESH again.
                val oldActiveFlags = device.states?.activeFlags ?: 0
                device.states = it.states

                logd(TAG, "handleOnStateChange device:${device.deviceId} $netFlag , old activeFlags:$oldActiveFlags")
                if (it.states?.online == true) {
                    //在线状态添加通道
                    device.states?.activeFlags = NetFlag.addFlags(oldActiveFlags, netFlag.flag)
                    logd(TAG, "handleOnStateChange device:${device.deviceId} online, new activeFlags:${device.states?.activeFlags}")
                    //Online计数
                    if (netFlag == NetFlag.WAN && device.type == DeviceType.GATEWAY.name && NetFlag.isMeshSp(device.networkFlags)
                        && !NetFlag.hasFlags(oldActiveFlags, NetFlag.WAN.flag)) {
                        gwWanOnlineSize++
                    }
                } else {
                    //离线状态删除通道
                    device.states?.activeFlags = NetFlag.clearFlags(oldActiveFlags, netFlag.flag)
                    logd(TAG, "handleOnStateChange device:${device.deviceId} offline, new activeFlags:${device.states?.activeFlags}")
                    // The counter falls only when a gateway that had the WAN bit reports offline
                    // on WAN.
                    if (netFlag == NetFlag.WAN && device.type == DeviceType.GATEWAY.name && NetFlag.isMeshSp(device.networkFlags)
                        && NetFlag.hasFlags(oldActiveFlags, NetFlag.WAN.flag)) {
                        gwWanOnlineSize--
                    }
                }
                device
            }.toMutableList().filterNotNull().toMutableList()
        // Example: one gateway is active on WAN and then reports WAN offline, so the count drops
        // to 0, every Mesh-capable device loses its WAN bit, and those devices are added to the
        // notification. Reports from other channels never trigger this sweep.
        if (gwWanOnlineSize <= 0 && netFlag == NetFlag.WAN) {
            //wan无有效在线网关，所有Mesh设备通道删除Wan
            val wanOfflineList = deviceList.filter {
                NetFlag.isMeshSp(it.networkFlags)
            }.map {
                if (it.states != null) {
                    it.states?.activeFlags = NetFlag.clearFlags(it.states?.activeFlags, NetFlag.WAN.flag)
                }
                it
            }
            if (wanOfflineList.isNotEmpty()) {
                changedDevices.addAll(wanOfflineList)
            }
        }
        mStateListener.invoke(changedDevices)
    }

    /**
     * Null callbacks are skipped; adding the same callback twice makes it fire twice.
     */
    override fun addDevicesProvideListener(
        onDeviceSync: ((List<DeviceListBean>) -> Unit)?,
        onDeviceRefresh: ((List<DeviceListBean>) -> Unit)?,
        onDeviceDelete: ((List<DeviceListBean>) -> Unit)?
    ) {
        logd(TAG, "addDevicesProvideListener ")
        onDeviceSync?.run { onSyncList.add(this) }
        onDeviceRefresh?.run { onRefreshList.add(this) }
        onDeviceDelete?.run { onDeleteList.add(this) }
    }

    override fun addStatesProvideListener(onStateChange: (List<DeviceListBean>) -> Unit) {
        logd(TAG, "addStatesProvideListener ")
        onStateList.add(onStateChange)
    }

    /**
     * Removal needs the same lambda instance that was added, because a different but identical
     * lambda is not equal to it.
     */
    override fun removeDevicesProvideListener(
        onDeviceSync: ((List<DeviceListBean>) -> Unit)?,
        onDeviceRefresh: ((List<DeviceListBean>) -> Unit)?,
        onDeviceDelete: ((List<DeviceListBean>) -> Unit)?
    ) {
        onDeviceSync?.run { onSyncList.remove(this) }
        onDeviceRefresh?.run { onRefreshList.remove(this) }
        onDeviceDelete?.run { onDeleteList.remove(this) }
    }

    override fun removeStatesProvideListener(onStateChange: (List<DeviceListBean>) -> Unit) {
        onStateList.remove(onStateChange)
    }

    override fun addPermissionRequestListener(permissionReq: (String, String) -> Unit) {
        permissionReqList.add(permissionReq)
    }

    override fun removePermissionRequestListener(permissionReq: (String, String) -> Unit) {
        permissionReqList.remove(permissionReq)
    }

    override fun addSettingRequestListener(settingReq: (String, String) -> Unit) {
        settingReqList.add(settingReq)
    }

    override fun removeSettingRequestListener(settingReq: (String, String) -> Unit) {
        settingReqList.remove(settingReq)
    }

    override fun addConnectionStateListener(onConnectionChange: (NetFlag, Int) -> Unit) {
        connStateList.add(onConnectionChange)
    }

    override fun removeConnectionStateListener(onConnectionChange: (NetFlag, Int) -> Unit) {
        connStateList.remove(onConnectionChange)
    }

    /**
     * Stores the module and passes it, together with this manager, to the controller and the scene
     * manager. It returns this for chaining, for example IotManagerImpl(ctx).with(module).start(),
     * and it must come before start().
     */
    fun with(baseModule: BaseModule): IotManagerImpl {
        this.baseModule = baseModule
        iotController.baseModule(baseModule)
        iotController.iotManager(this@IotManagerImpl)
        iotExternalSceneManager?.iotManager(this@IotManagerImpl)
        return this@IotManagerImpl
    }

    /**
     * Runs provideInfo before autoConnect, so managers have their credentials before they try to
     * connect; the OTA handler and the default scenes are set up afterwards.
     */
    fun start() {
        logd(TAG, "start")
        // Throws a plain Throwable, so a catch block for Exception does not catch it.
        if (!::baseModule.isInitialized) throw Throwable("BaseModule must provide before start!")
        provideInfo()
        //自动连接
        autoConnect()
        iotController.baseModule(baseModule)
        iotController.iotManager(this@IotManagerImpl)
        //设备级OTA
        iotOtaHandler.init(contextRef.get()!!)
        addDefaultExternalScenes()
    }

    /**
     * Builds a single map and sends it to every manager through changeConfig. Each value is added
     * only when the stored value is non-empty or non-null, except host, which is always added. The
     * exchange entry depends on the user id being present.
     */
    private fun provideInfo() {
        logd(TAG, "provideInfo")
        val info = hashMapOf<String, Any>()
        if (baseModule.getStoredUserId().isNotEmpty()) info.put("userId", baseModule.getStoredUserId())
        if (baseModule.getStoredToken().isNotEmpty()) info.put("token", baseModule.getStoredToken())
        info.put("host", AddressHolder.mqttHost())
        if (baseModule.getLocale() != null) info.put("locale", baseModule.getLocale()!!)
        if (baseModule.getStoredGroupId().isNotEmpty()) info.put("groupId", baseModule.getStoredGroupId())
        if (baseModule.getStoredUserId().isNotEmpty()) info.put("exchange", "ExampleIoT")
        if (baseModule.getStoredAppId().isNotEmpty()) info.put("clientId", baseModule.getStoredAppId())
        if (baseModule.getStoredGroupPassword().isNotEmpty()) info.put("groupPassword", baseModule.getStoredGroupPassword())
        if (baseModule.getSigMeshAppKey().isNotEmpty()) info.put("appKey", baseModule.getSigMeshAppKey())
        if (baseModule.getSigMeshNetKey().isNotEmpty()) info.put("netKey", baseModule.getSigMeshNetKey())
        if (baseModule.getMeshName().isNotEmpty()) info.put("meshName", baseModule.getMeshName())
        if (baseModule.getMeshPassword().isNotEmpty()) info.put("meshPassword", baseModule.getMeshPassword())

        managerMapList.forEach {
            it.value.changeConfig(info)
        }
    }

    /**
     * Adds each default external scene and its sub-devices to deviceList and syncs them to every
     * DeviceSource manager. It then finishes the scene entries on a background thread.
     */
    private fun addDefaultExternalScenes() {
        val deviceList = mutableListOf<DeviceListBean>()
        defaultExternalSceneList.forEach {
            deviceList.add(it)
            it.subList?.run {
                this.forEach {
                    deviceList.add(it)
                }
            }
        }
        this.deviceList.addAll(deviceList)
        managerMapList.forEach { (_, manager) ->
            if (manager is DeviceSource) {
                manager.onSyncDevices(deviceList)
            }
        }
        doAsync {
            //第三方场景解析：填充网络标记等信息
            val beans = deviceList.filter { it -> it.type == DeviceType.SCENE_EXT_SIGMESH.name || it.type == DeviceType.SCENE_EXT_JELLYCOM.name }
            // Each external scene gets the MESH flag. extTypeParams is kept only if it matches the
            // fileName of an entry in the matching scene list; otherwise it becomes null.
            beans.forEach { scene ->
                scene.networkFlags = NetFlag.MESH.flag
                if (scene.type == DeviceType.SCENE_EXT_SIGMESH.name) {
                    scene.extTypeParams = scene.extTypeParams?.let { key ->
                        sigMeshFutureExternalSceneList.firstOrNull { it.fileName == key }?.fileName?.let { return@let key }
                    }
                } else if (scene.type == DeviceType.SCENE_EXT_JELLYCOM.name) {
                    scene.extTypeParams = scene.extTypeParams?.let { key ->
                        jellycomExternalSceneList.firstOrNull { it.fileName == key }?.fileName?.let { return@let key }
                    }
                }
            }
            // Removes the changed beans and adds them back, so the set holds them as they are
            // after the background changes.
            this@IotManagerImpl.deviceList.removeAll(beans)
            this@IotManagerImpl.deviceList.addAll(beans)
        }
    }

    /**
     * Clears initialized so init() can run again. It clears the device set and releases the OTA
     * handler and every manager, but keeps managerMapList and all listener lists.
     */
    override fun destroy() {
        logd(TAG, "destroy")
        initialized.set(false)
        deviceList.clear()
        iotOtaHandler.release()
        managerMapList.forEach { (_, manager) ->
            manager.release()
        }
    }

    /**
     * Fills missing fields on devices that a channel has just produced and then uploads them. A
     * null name becomes "TYPE id", and a light with no attributes gets the RGB color model.
     */
    private fun handleDeviceProvided(network: String, devices: List<DeviceListBean>) {
        logd(TAG, "handleDeviceProvided network:$network devices.size:${devices.size}")
        devices.forEach {
            //处理名称
            if (it.name == null) {
                val name = NameBean()
                name.defaultName = "${it.type} ${it.deviceId}"
                name.name = "${it.type} ${it.deviceId}"
                it.name = name
            }
            //处理属性
            if (it.attributes == null && it.type == DeviceType.LIGHT.name) {
                it.attributes = AttributesBean(colorModel = "RGB")
            }
            //补充网络标记
            if (it.networkFlags == null) {
                it.networkFlags = NetFlag.fromNet(network).flag
                if (it.type == DeviceType.GATEWAY.name) {
                    it.networkFlags = NetFlag.addFlags(it.networkFlags!!, NetFlag.MESH.flag, NetFlag.WAN.flag)
                } else if (it.type == DeviceType.LIGHT.name) {
                    if (network == "lan") {
                        //局域网灯补上WAN
                        it.networkFlags = NetFlag.addFlags(it.networkFlags!!, NetFlag.WAN.flag)
                    }
                }
            }
        }
        uploadDevices(devices)
    }

    /**
     * Before asking the server to delete, it removes each deleted device from the subList of every
     * entry that holds it. The changed parents are uploaded first so that they no longer point at
     * the removed devices.
     */
    internal fun deleteDevices(devices: List<DeviceListBean>, onSuccess: (() -> Unit)? = null, onFinish: ((Int) -> Unit)? = null) {
        val groups = arrayListOf<DeviceListBean>()
        devices.forEach { device ->
            deviceList.forEach {
                if (it.subList?.isNotEmpty() == true) {
                    // The subList is copied and then assigned back, so any list a caller already
                    // holds from the parent keeps its old contents.
                    val subList = ArrayList(it.subList)
                    val remove = it.subList?.firstOrNull { sub ->
                        device.deviceId == sub.deviceId
                    }
                    if (remove != null) {
                        subList.remove(remove)
                        it.subList = subList
                        groups.add(it)
                    }
                }
            }
        }
        if (groups.isNotEmpty()) {
            //标记为更新
            uploadDevices(groups)
        }
        // With no admin manager, the server delete does not run and neither callback fires.
        adminManager?.deleteDevices(devices, onSuccess, onFinish)
    }

    /**
     * Any non-REMOTE entry whose subList holds an uploaded device's id keeps it, and is uploaded
     * together with the given devices.
     */
    internal fun uploadDevices(devices: List<DeviceListBean>, onSuccess: (() -> Unit)? = null, onFinish: ((Int) -> Unit)? = null) {
        logd(TAG, "uploadDevices devices:${devices.size}")
        val groups = arrayListOf<DeviceListBean>()
        devices.forEach { device ->
            deviceList.forEach {
                if (it.type != DeviceType.REMOTE.name && it.subList?.isNotEmpty() == true) {
                    // The copy is only searched; unlike deleteDevices, parents are uploaded
                    // unchanged.
                    val subList = ArrayList(it.subList)
                    val remove = subList?.firstOrNull {
                        device.deviceId == it.deviceId
                    }
                    if (remove != null) {
                        groups.add(it)
                    }
                }
            }
        }
        // Parents come first and the given devices last, all sent in one admin request; a null
        // adminManager sends nothing and fires no callback.
        groups.addAll(devices)
        adminManager?.uploadDevices(groups, onSuccess, onFinish)
    }

    /**
     * Passes the same id, or null, to every loaded manager.
     */
    override fun autoConnect(deviceId: String?) {
        managerMapList.forEach {
            it.value.autoConnect(deviceId)
        }
    }

    /**
     * A gateway id goes to the MESH manager. Any other id, including null, goes to LAN, which must
     * be connected or the call finishes with Disconnected.
     */
    override fun scanWlan(
        deviceId: String?, extraParam: Map<String, Any>?,
        onResult: (List<WlanBean>) -> Unit, onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "scanWlan deviceId:$deviceId")
        if (isMeshGateway(deviceId)) {
            // gateway
            getManager(NetFlag.MESH)?.scanWlan(deviceId, extraParam, onResult, onFinish)
        } else {
            // wifiLocal
            val lanManager = getManager(NetFlag.LAN)
            if (lanManager?.connected != true) {
                onFinish?.invoke(FinishStates.Disconnected.state)
            } else {
                getManager(NetFlag.LAN)?.scanWlan(deviceId, extraParam, onResult, onFinish)
            }
        }
    }

    /**
     * Follows the same routing as scanWlan. The result of a successful connection goes through
     * handleDeviceProvided with the channel name, so its missing fields are filled and it is
     * uploaded before onSuccess runs.
     */
    override fun connectWlan(
        deviceId: String?, map: Map<String, Any>,
        onSuccess: (() -> Unit), onFail: ((Int) -> Unit)
    ) {
        logd(TAG, "connectWlan deviceId:$deviceId map:$map")
        if (isMeshGateway(deviceId)) {
            // gateway
            getManager(NetFlag.MESH)?.connectWlan(deviceId, map, {
                handleDeviceProvided("mesh", listOf(it))
                onSuccess.invoke()
            }, onFail)
        } else {
            // wifiLocal
            val lanManager = getManager(NetFlag.LAN)
            if (lanManager?.connected != true) {
                onFail.invoke(FinishStates.NotSupported.state)
            } else {
                // The caller's map is copied, so adding host and locale does not change the
                // caller's map.
                val params = HashMap(map)
                params["host"] = AddressHolder.mqttHost()
                val locale = baseModule.getLocale()
                if (!locale.isNullOrEmpty()) params["locale"] = locale
                //补充宿主IoT服务地址配置
                getManager(NetFlag.LAN)?.connectWlan(deviceId, params, {
                    handleDeviceProvided("lan", listOf(it))
                    onSuccess.invoke()
                }, onFail)
            }
        }
    }

    /**
     * Needs the admin connection. It stops every running discovery first, so only one discovery is
     * active at a time. A null netFlag only stops discovery, and onFinish does not fire.
     */
    override fun discoverDevice(netFlag: NetFlag?, onResult: (List<DeviceListBean>) -> Unit, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "discoverDevice netFlag:$netFlag ")
        if (adminManager?.connected != true) {
            onFinish?.invoke(FinishStates.ServerDisconnected.state)
            return
        }
        //停止当前所有发现设备任务
        stopDiscoverDevice()
        netFlag?.run {
            // Remembered for bindDevice, which binds on the channel of the most recent discovery.
            currUseNetFlag = netFlag
            getManager(this)?.discoverDevice({
                onResult.invoke(it)
            }, {
                onFinish?.invoke(it)
            })
        }
    }

    private var currUseNetFlag: NetFlag? = null

    /**
     * Sent to every manager, because this class does not record which manager is discovering.
     */
    override fun stopDiscoverDevice() {
        managerMapList.forEach {
            it.value.stopDiscoverDevice()
        }
    }

    /**
     * Fails with Error when discoverDevice has never selected a channel. Bound devices go through
     * handleDeviceProvided using that channel's net name.
     */
    override fun bindDevice(deviceIds: List<String>, onResult: (List<DeviceListBean>) -> Unit, onFail: ((List<DeviceListBean>) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "bindDevice deviceIds:${deviceIds.toTypedArray().contentToString()} ")
        if (currUseNetFlag == null) {
            onFinish?.invoke(FinishStates.Error.state)
            return
        }
        if (adminManager?.connected != true) {
            onFinish?.invoke(FinishStates.ServerDisconnected.state)
            return
        }
        //Bind操作通道无法确定时,以上次查询/发现设备返回的可以使用的网络通道为准
        getManager(currUseNetFlag!!)?.bindDevice(deviceIds, null, {
            onResult.invoke(it)
            handleDeviceProvided(currUseNetFlag?.net!!, it)
        }, {
            onFail?.invoke(it)
        }, {
            onFinish?.invoke(it)
        })
    }

    /**
     * forceDelete skips the managers entirely. The devices are removed locally, deleted on the
     * server, reported to onDeleteList and to onResult, and onFinish is not called.
     */
    override fun unbindDevice(deviceIds: List<String>, forceDelete: Boolean?, onResult: (List<DeviceListBean>) -> Unit, onFail: ((List<DeviceListBean>) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "unbindDevice deviceIds:${deviceIds.toTypedArray().contentToString()} forceDelete:$forceDelete")
        if (adminManager?.connected != true) {
            onFinish?.invoke(FinishStates.ServerDisconnected.state)
            return
        }
        if (forceDelete == true) {
            val removeAll = deviceList.filter {
                deviceIds.contains(it.deviceId)
            }
            deviceList.removeAll(removeAll)
            deleteDevices(removeAll)
            onDeleteList.forEach {
                it(removeAll)
            }
            onResult(removeAll)
        } else {
            // i counts channels that reported finish; failures go to onFail. onFinish fires once,
            // when every compatMap entry has finished.
            var i = 0
            // An empty compat map means no known id could be routed, which gives NotSupported.
            val compatMap = getCompatMap(deviceIds)
            if (compatMap.isNotEmpty()) {
                compatMap.forEach { (netCompat, list) ->
                    if (!netCompat.useCompat) {
                        //原始解绑
                        val manager = getManager(netCompat.originNet)
                        // Routed to the channel's own manager; each unbound batch is removed
                        // locally and deleted on the server before onResult.
                        manager?.unbindDevice(list.map { it.deviceId }.toMutableList().filterNotNull().toMutableList(), {
                            deviceList.removeAll(it)
                            deleteDevices(it)
                            onResult(it)
                        }, {
                            onFail?.invoke(it)
                        }, {
                            i += 1
                            if (i == compatMap.size && onFinish != null) {
                                onFinish.invoke(FinishStates.Finish.state)
                            }
                        })
                    } else {
                        //兼容模式解绑
                        val originCtrl = getController(netCompat.originNet)
                        val compatCtrl = getController(netCompat.compatNet!!)
                        if (originCtrl !is TransparentHandler || compatCtrl !is CompatController) {
                            i += 1
                            if (i == compatMap.size && onFinish != null) {
                                onFinish.invoke(FinishStates.Finish.state)
                            }
                            return@forEach
                        }
                        // Builds one Reset command per device, which is then sent through the
                        // compat controller addressed to the Mesh gateway; this assumes a gateway
                        // entry exists.
                        val commands = list.map {
                            originCtrl.buildCommand(mapOf(
                                "deviceId" to it.deviceId!!,
                                "action" to "Reset"))
                        }
                        compatCtrl.compatControl(mapOf(
                            "compactCommands" to commands,
                            "byDeviceId" to getMeshGateway()?.deviceId!!
                        ), { deviceIdList ->
                            val removeAll = deviceList.filter {
                                deviceIdList.contains(it.deviceId)
                            }
                            deviceList.removeAll(removeAll)
                            deleteDevices(removeAll)
                            onResult(removeAll)
                        }, {
                            i += 1
                            logd(TAG, "unbindDevice-222-i:$i")
                            // The channel that finishes last removes every requested id that is
                            // still in deviceList and notifies onDeleteList, so devices the compat
                            // path did not confirm are still removed.
                            if (i == compatMap.size) {
                                val removeAll = deviceList.filter {
                                    deviceIds.contains(it.deviceId)
                                }
                                deviceList.removeAll(removeAll)
                                deleteDevices(removeAll)
                                onDeleteList.forEach {
                                    it(removeAll)
                                }
                                onResult(removeAll)
                                onFinish?.invoke(FinishStates.Finish.state)
                            }
                        })
                    }
                }
            } else {
                onFinish?.invoke(FinishStates.NotSupported.state)
            }
        }
    }

    /**
     * Control Distribute Strategy
     */

    fun getCompatMap(deviceIds: List<String>, useCompatNet: Boolean = true): Map<NetCompat, List<DeviceListBean>> {
        val devices = deviceList.filter { it.deviceId in deviceIds }
        return controlDistributeStrategy.compatMapFromDevices(devices, useCompatNet)
    }

    private fun isCompatNetMgrSupported(compatNet: NetFlag): Boolean {
        return getManager(compatNet) != null
    }

    private fun isCompatNetMgrSupported(compatNet: String): Boolean {
        return getManager(NetFlag.fromNet(compatNet)) != null
    }

    private fun isCompatNetCtrlSupported(compatNet: String): Boolean {
        return isCompatNetCtrlSupported(NetFlag.fromNet(compatNet))
    }

    /**
     * For WAN, a known Mesh gateway counts as the controller; any other channel needs a real
     * controller.
     */
    private fun isCompatNetCtrlSupported(compatNet: NetFlag): Boolean {
        return if (compatNet == NetFlag.WAN) hasMeshGateway() else getController(compatNet) != null
    }

    /**
     * True when at least one channel other than NONE reports connected.
     */
    fun getConnected(): Boolean {
        return getConnectedNets().isNotEmpty()
    }

    /**
     * A data class used as a map key, so equality and hash cover all five fields and devices with
     * the same routing share one entry; a key should not be changed while it is in a map.
     */
    data class NetCompat(
        var originNet: String,
        var compatNet: String? = null,
        var originNetConnected: Boolean,
        var compatNetConnected: Boolean,
        var useCompat: Boolean
    )

    /**
     * An unknown or null groupId creates a new group with a random 16-character id, which is
     * synced to the DeviceSource managers. It is stored in deviceList only when the first channel
     * returns a result.
     */
    override fun addDeviceToGroup(
        deviceIds: List<String>, groupId: String?, param: Map<String, Any>?,
        onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?
    ) {
        if (adminManager?.connected != true) {
            onFinish?.invoke(FinishStates.ServerDisconnected.state)
            return
        }
        //不存在时新建分组并同步至各通道
        val group = deviceList.firstOrNull { it.deviceId == groupId } ?: DeviceListBean().apply {
            deviceId = StringUtils.randomString(16)
            type = DeviceType.GROUP.name
            traits = listOf(DeviceTrait.ON_OFF, DeviceTrait.BRIGHTNESS, DeviceTrait.COLOR_SPECTRUM, DeviceTrait.COLOR_TEMPERATURE)
            willReportState = false
            name = NameBean()
            subList = ArrayList<DeviceListBean>()
            if (param != null && param.containsKey("name") && param["name"] is String) {
                name?.nickname = param["name"] as String
            }
            managerMapList.forEach { (_, manager) ->
                if (manager is DeviceSource) {
                    manager.onSyncDevices(listOf(this))
                }
            }
        }
        /**
         * i counts channel results and j counts finish codes; onResult and the upload run once
         * every channel has a result, and onFinish receives the last finish code.
         */
        var i = 0
        var j = 0
        val compatMap = getCompatMap(deviceIds, false)
        val size = compatMap.size
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
            return
        }
        compatMap.forEach { (netCompat, list) ->
            val manager = getManager(netCompat.originNet)
            manager?.addDeviceToGroup(list.mapNotNull { it.deviceId }, group.deviceId!!, null, {
                //同步group子级设备
                val subListTmp = if (group.subList != null) ArrayList(group.subList) else ArrayList<DeviceListBean>()
                it.subList?.forEach { sub ->
                    if (!subListTmp.contains(sub)) {
                        subListTmp.add(DeviceListBean(deviceId = sub.deviceId, idInt = sub.idInt, type = sub.type, extType = sub.extType))
                    }
                }
                group.subList = subListTmp
                it.idInt?.let { idInt ->
                    group.idInt = idInt
                }
                //通道取子设备允许值
                val flags = deviceList.filter { device -> subListTmp.contains(device) }.mapNotNull { device -> device.networkFlags }
                group.networkFlags = NetFlag.addFlags(0, *flags.toIntArray())
                // Removed and added again so the set holds the updated group.
                deviceList.remove(group)
                deviceList.add(group)
                i++
                if (i == size) {
                    onResult?.invoke(group)
                    uploadDevices(listOf(group))
                }
            }, {
                j++
                if (j == size) {
                    onFinish?.invoke(it)
                }
            })
        }
    }

    /**
     * The group must already be in deviceList. Its object is changed in place, and it is uploaded
     * once every channel has reported a result.
     */
    override fun removeDeviceFromGroup(
        deviceIds: List<String>, groupId: String,
        onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?
    ) {
        if (adminManager?.connected != true) {
            onFinish?.invoke(FinishStates.ServerDisconnected.state)
            return
        }
        val group = deviceList.firstOrNull { it.deviceId == groupId }
        if (group == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        var i = 0
        var j = 0
        val compatMap = getCompatMap(deviceIds, false)
        if (compatMap.isEmpty()) {
            onFinish?.invoke(FinishStates.NotSupported.state)
            return
        }
        compatMap.forEach { (netCompat, list) ->
            val manager = getManager(netCompat.originNet)
            manager?.removeDeviceFromGroup(list.mapNotNull { it.deviceId }, groupId, null, {
                // The devices of this channel that its result no longer holds leave the group.
                val subListTmp = if (group.subList != null) ArrayList(group.subList) else ArrayList<DeviceListBean>()
                subListTmp.removeAll { sub -> list.contains(sub) && it.subList?.contains(sub) != true }
                group.subList = subListTmp
                //通道取子设备允许值
                val flags = deviceList.filter { device -> subListTmp.contains(device) }.mapNotNull { device -> device.networkFlags }
                group.networkFlags = NetFlag.addFlags(0, *flags.toIntArray())
                i++
                if (i == compatMap.size) {
                    onResult?.invoke(group)
                    uploadDevices(listOf(group))
                }
            }, {
                j++
                if (j == compatMap.size) {
                    onFinish?.invoke(it)
                }
            })
        }
    }

    /**
     * Leaves deviceList unchanged here; it runs only the parent cleanup and the server delete, and
     * onResult receives the looked-up bean.
     */
    override fun deleteDevice(deviceId: String, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        val device = deviceList.firstOrNull {
            it.deviceId == deviceId
        }
        if (device == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        deleteDevices(listOf(device), { onResult?.invoke(device) }, onFinish)
    }

    /**
     * The nickname is set locally before the upload, so it stays in place even if the upload
     * reports failure through onFinish.
     */
    override fun renameDevice(deviceId: String, newName: String, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        val device: DeviceListBean? = deviceList.firstOrNull { it.deviceId == deviceId }
        if (device == null) {
            onFinish?.invoke(FinishStates.DeviceNotFound.state)
            return
        }
        if (device.name == null) device.name = NameBean()
        device.name?.nickname = newName
        uploadDevices(listOf(device), { onResult?.invoke(device) }, onFinish)
    }

}
