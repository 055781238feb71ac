/*
 * Connects the app's device administration interfaces to an MQTT client. It keeps a set of known
 * devices, turns admin calls into JSON InputBean messages published on routing keys from
 * IotHelper, and turns incoming payloads back into device-list updates and listener callbacks.
 * init must run first: it stores the context, merges config into baseInfo, configures the client,
 * and registers connection and consume listeners. autoConnect then connects, and each successful
 * connection flushes queued messages and requests a sync. Outgoing traffic goes through send,
 * which publishes while connected and otherwise queues into retrySendBeanList. Payloads passed to
 * handleMessage are unzipped on compressed topics, parsed as OutputBean or else InputBean, and
 * dispatched by intent to handlers that update deviceList and post callbacks to the UI thread.
 */
package com.telbevan.iot.ext.mqtt

import android.content.Context
import android.net.NetworkInfo
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.telbevan.iot.api.AdminManager
import com.telbevan.iot.api.ConnState
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.DeviceSource
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.InitState
import com.telbevan.iot.api.MessageDebugger
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.OtaHandler
import com.telbevan.iot.api.Promise
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.InputBean
import com.telbevan.iot.api.bean.InputListBean
import com.telbevan.iot.api.bean.OutputBean
import com.telbevan.iot.api.bean.PayloadBean
import com.telbevan.iot.api.bean.UserInfoBean
import com.telbevan.iot.ext.mqtt.task.AddDeviceToGroupTask
import com.telbevan.iot.ext.mqtt.task.RemoveDeviceFromGroupTask
import com.telbevan.iot.ext.mqtt.task.ResetDeviceTask
import com.telbevan.iot.library.log.logd
import com.telbevan.iot.library.utils.NetState
import com.telbevan.iot.library.utils.StringUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.GZIPInputStream

class MqttManager : AdminManager, MessageDebugger, DeviceSource {

    /**
     * Returned by getTopicAndTargets: the routing key to publish on, plus the device ids that the
     * request is addressed to.
     */
    data class TopicAndTargets(val topic: String, val targetList: List<String>)

    internal val TAG = "MqttManager"

    /**
     * Set in init. Reading it before init throws, because it is lateinit. Every UI-thread callback
     * goes through get(), so once the context is collected those callbacks are skipped without
     * notice.
     */
    private lateinit var contextRef: WeakReference<Context>

    /**
     * Built lazily by getNetState and set back to null in release, so a later init creates a new
     * one.
     */
    private var netState: NetState? = null

    override val otaHandler: OtaHandler = MqttOtaHandler(this)

    private val mqClient : MqttClient by lazy { MqttClient() }

    private val mqController: MqttController by lazy { MqttController() }

    /**
     * Holds messages that send could not publish while disconnected. ConcurrentSkipListSet orders
     * its elements by MsgBean's natural ordering, which also decides which beans count as
     * duplicates. sendRetryMsg drains it, and deleteDevices clears it completely.
     */
    private var retrySendBeanList = ConcurrentSkipListSet<MsgBean>()

    /**
     * onRefresh, onDelete and onSync are single slots filled by deviceProvideListener; a later
     * registration replaces an earlier one.
     */
    private var onRefresh : ((List<DeviceListBean>)->Unit)? = null

    private var onDelete : ((List<DeviceListBean>)->Unit)? = null

    private var onSync : ((List<DeviceListBean>)->Unit)? = null

    /**
     * Invoked on the UI thread with the devices carried by an OTA_UPGRADE output.
     */
    var otaStateListener: ((List<DeviceListBean>) -> Unit)? = null

    /**
     * Membership relies on DeviceListBean equality. addAll skips beans that are already present,
     * so code that needs the fresh instance calls removeAll first.
     */
    val deviceList = CopyOnWriteArraySet<DeviceListBean>() // 线程安全 与顺序无关

    /**
     * State and command listeners are appended in registration order and invoked in that order,
     * mostly from UI-thread posts.
     */
    private var onStateList = ArrayList<((List<DeviceListBean>) -> Unit)>()

    private var onCommandList = ArrayList<((Map<String, Any>) -> Unit)>()

    /**
     * Set by autoConnect and cleared by release. It gates reconnecting when the network comes
     * back.
     */
    private var isAutoConnectStarted = false

    /**
     * Passed to NetState in init. A null or unavailable network marks WAN devices offline. A
     * regained network reconnects only if autoConnect has been called since the last release.
     */
    private val onStateChange: ((NetworkInfo?) -> Unit) = {
        if (it == null || !it.isAvailable) {
            allDeviceOffline()
        } else {
            if (isAutoConnectStarted) {
                autoConnect()
            }
        }
    }

    private var sslEnabled = false

    /**
     * This is the config map handed to IotHelper.init and mqClient.config. mergeConfigInfo writes
     * into it, and config adds topicList and recomputes url. Values therefore accumulate across
     * changeConfig calls instead of being replaced.
     */
    private val baseInfo = hashMapOf<String, Any>(
        "url" to if (sslEnabled) "ssl://broker.example:${BuildConfig.MQTT_SSL_PORT}" else "tcp://broker.example:${BuildConfig.MQTT_PORT}"
    )

    /**
     * Passed to IotHelper when building the sync keys, both in the subscription list and as the
     * routingKey of syncDevices requests.
     */
    private val syncDataCompressEnable = true

    // 以下为 Listener 以下为 Listener 以下为 Listener 以下为 Listener 以下为 Listener 以下为 Listener 以下为 Listener 以下为 Listener 以下为 Listener
    private var onDebugSendListener : ((String, String) -> Unit)? = null

    /**
     * The receive listener gets each topic and payload string before any unzipping, so compressed
     * messages arrive in their encoded form.
     */
    private var onDebugReceiveListener : ((String, String) -> Unit)? = null

    /**
     * autoConnect reports CONNECTING or CONNECTED here. The client connection listener reports
     * CONNECTED on connect and DISCONNECTED on loss.
     */
    private var onConnStateChangeList = ArrayList<((ConnState) -> Unit)>()

    /**
     * send reads this to choose between publishing now and queueing for retry.
     */
    override val connected: Boolean
        get() = mqClient.isConnected()

    override val controller: Controller?
        get() = mqController

    /**
     * The getter always returns true and the setter discards its value, so send and handleMessage
     * always feed the debug listeners when they are set.
     */
    override var debugEnabled: Boolean
        get() = true
        set(value) {}

    override val bindDeviceCloudConfirmEnable: Boolean
        get() = false

    override fun setOnMessageListener(
        onSend: ((String, String) -> Unit)?,
        onReceive: ((String, String) -> Unit)?
    ) {
        // Null arguments are stored as they are, so passing null clears a debug listener.
        onDebugSendListener = onSend
        onDebugReceiveListener = onReceive
    }

    override fun deviceProvideListener(
        onSync: ((List<DeviceListBean>) -> Unit)?,
        onRefresh: ((List<DeviceListBean>) -> Unit)?,
        onDelete: ((List<DeviceListBean>) -> Unit)?
    ) {
        // Unlike setOnMessageListener, a null argument leaves the existing callback in place;
        // these callbacks can be replaced here but not cleared.
        onSync?.let { this.onSync = onSync }
        onRefresh?.let { this.onRefresh = onRefresh }
        onDelete?.let { this.onDelete = onDelete }
    }

    override fun addStateProvideListener(state: ((List<DeviceListBean>) -> Unit)) {
        // Duplicates are not checked. Adding the same function twice makes it fire twice, and each
        // remove call drops only its first occurrence.
        onStateList.add(state)
    }

    override fun addCommandListener(onCommand: ((Map<String, Any>) -> Unit)) {
        onCommandList.add(onCommand)
    }

    override fun addConnStateListener(function: (ConnState) -> Unit) {
        onConnStateChangeList.add(function)
    }

    override fun removeConnStateListener(function: (ConnState) -> Unit) {
        // ArrayList.remove matches by equality, so the caller must pass the same function instance
        // it added.
        onConnStateChangeList.remove(function)
    }

    override fun removeStateProvideListener(state: ((List<DeviceListBean>) -> Unit)) {
        onStateList.remove(state)
    }

    override fun removeCommandListener(onCommand: (Map<String, Any>) -> Unit) {
        onCommandList.remove(onCommand)
    }

    override fun onSyncDevices(devices: List<DeviceListBean>) {
        logd(TAG, "onSyncDevices " + devices.size)
        // removeAll before addAll replaces equal beans with the incoming instances. addAll alone
        // would keep the old objects.
        deviceList.removeAll(devices)
        deviceList.addAll(devices)
    }

    override fun onDeleteDevices(devices: List<DeviceListBean>) {
        deviceList.removeAll(devices)
    }

    override fun init(context: Context, configInfo: Map<String, Any>?,onInitState:((InitState)->Unit)?) {
        // The client is initialised with the context before any config is applied to it.
        mqClient.init(context)

        // Must be stored before getNetState below, which dereferences it.
        contextRef = WeakReference(context)

        // Merging before config ensures that IotHelper and the client see the passed userId,
        // token, groupId, clientId and host.
        mergeConfigInfo(configInfo)

        config()

        mqController.withManager(this)

        getNetState()?.skipFirstState = true
        // The network listener is attached only after skipFirstState is set on the same NetState
        // instance.
        getNetState()?.onStateChange = onStateChange

        // On connect, listeners hear CONNECTED and the retry queue is flushed, which also triggers
        // syncDevices. On connection loss, listeners hear DISCONNECTED and WAN devices are marked
        // offline.
        mqClient.addConnectionListener({
            onConnStateChangeList.forEach { it(ConnState.CONNECTED) }
            sendRetryMsg()
        }, { _, throwable ->
            logd(TAG, "addConnectionListener $throwable")

            onConnStateChangeList.forEach {
                it(ConnState.DISCONNECTED)
            }

            allDeviceOffline()
        })

        mqClient.addConsumeListener(MqttInitMessageCallback(this), MqttInitEmptyCallback)

    }

    override fun changeConfig(configInfo: Map<String, Any>) {

        // Keys missing from configInfo keep their earlier values in baseInfo.
        mergeConfigInfo(configInfo)

        config()
    }

    private fun mergeConfigInfo(configInfo: Map<String, Any>?) {

        configInfo?.let {
            try {
                // Only String values under these five keys are copied; any other key or value type
                // is ignored. The is checks guard each cast.
                if (it.containsKey("userId") && it["userId"] is String) {
                    baseInfo["userId"] = it["userId"] as String
                }
                if (it.containsKey("token") && it["token"] is String) {
                    baseInfo["token"] = it["token"] as String
                }
                if (it.containsKey("groupId") && it["groupId"] is String) {
                    baseInfo["groupId"] = it["groupId"] as String
                }
                if (it.containsKey("clientId") && it["clientId"] is String) {
                    // The cast binds before the concatenation, so a clientId of "abc" is stored as
                    // "App_abc".
                    baseInfo["clientId"] = "App_" + it["clientId"] as String
                }
                if (it.containsKey("host") && it["host"] is String) {
                    baseInfo["host"] = it["host"] as String
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun config() {
        // IotHelper is initialised from the merged baseInfo before the four subscription keys are
        // taken from it and stored as topicList.
        IotHelper.init(baseInfo)
        baseInfo["topicList"] = listOf(
            IotHelper.subAppSelfRoutingKey(),
            IotHelper.subAppSelfRoutingKey(syncDataCompressEnable),
            IotHelper.subGroupRoutingKey(),
            IotHelper.subAppRoutingKey()
        )
        // Recomputed on every config call so that a merged host takes effect.
        baseInfo["url"] = configUrl()
        mqClient.config(baseInfo)

    }

    private fun configUrl(): String {
        val host = if (baseInfo.containsKey("host") && baseInfo["host"] is String) baseInfo["host"] as String else "broker.example"
        return if (sslEnabled) "ssl://$host:${BuildConfig.MQTT_SSL_PORT}" else "tcp://$host:${BuildConfig.MQTT_PORT}"
    }

    override fun uploadDevices(
        devices: List<DeviceListBean>,
        onSuccess: (() -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "uploadDevices devices:" + devices.size)

        // The local list and onRefresh are updated before publishing, so they change even when the
        // message is queued or fails. addAll keeps any existing equal beans.
        deviceList.addAll(devices)
        onRefresh?.invoke(devices)

        val inputBean = InputBean()
        inputBean.requestId = UUID.randomUUID().toString()
        // Tagging the request with the self key lets handleMessage drop this manager's own
        // broadcast when it comes back.
        inputBean.routingKey = IotHelper.pubAppSelfRoutingKey()


        val inputListBean = InputListBean("REFRESH")
        // If groupId was never configured, casting null to String throws, and the catch turns that
        // into a null groupId. The same pattern appears in the methods below.
        val groupId = try {
            baseInfo["groupId"] as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val userInfoBean = UserInfoBean(null, null, groupId)
        val payloadBean = PayloadBean()
        payloadBean.devices = devices
        payloadBean.userInfo = userInfoBean
        inputListBean.payload = payloadBean
        inputBean.inputs = listOf(inputListBean)

        val topic = IotHelper.pubAllAppRoutingKey()

        val inputString = Gson().toJson(inputBean)

        // onFinish is reached only through the failure callback; success reports through onSuccess
        // alone.
        send(topic, inputString, true, onSuccess, { onFinish?.invoke(FinishStates.Error.state) })
    }

    override fun deleteDevices(
        devices: List<DeviceListBean>,
        onSuccess: (() -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "deleteDevices devices:" + devices.size)


        // Every queued retry is dropped here, not only messages that concern these devices.
        retrySendBeanList.clear()

        val inputBean = InputBean()
        inputBean.requestId = UUID.randomUUID().toString()
        inputBean.routingKey = IotHelper.pubAppSelfRoutingKey()

        val inputListBean = InputListBean("DELETE")
        val payloadBean = PayloadBean()
        val groupId = try {
            baseInfo["groupId"] as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val userInfoBean = UserInfoBean(null, null, groupId)
        // Only the ids are sent for deletion.
        payloadBean.devices = devices.map { DeviceListBean(it.deviceId) }
        payloadBean.userInfo = userInfoBean
        inputListBean.payload = payloadBean

        inputBean.inputs = listOf(inputListBean)

        // onDelete fires before publishing. deviceList itself is not changed here.
        onDelete?.invoke(devices)

        val topic = IotHelper.pubAllAppRoutingKey()

        val inputString = Gson().toJson(inputBean)

        send(topic, inputString, true, onSuccess, { onFinish?.invoke(FinishStates.Error.state) })


    }

    override fun queryDevicesStatus(
        onSuccess: (() -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "queryDevicesStatus")

        queryDeviceStatusWithIdList(onSuccess = onSuccess, onFinish = onFinish)
    }

    override fun syncDevices(
        onSuccess: (() -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "syncDevices ")

        val inputBean = InputBean()
        inputBean.requestId = UUID.randomUUID().toString()

        inputBean.routingKey = IotHelper.pubAppSelfRoutingKey(syncDataCompressEnable)

        logd(TAG, "syncDevices inputBean.routingKey:${inputBean.routingKey}")

        val inputListBean = InputListBean("SYNC")
        val groupId = try {
            baseInfo["groupId"] as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val userInfoBean = UserInfoBean(null, null, groupId)
        val payloadBean = PayloadBean()
        payloadBean.userInfo = userInfoBean
        inputListBean.payload = payloadBean

        inputBean.inputs = listOf(inputListBean)

        // SYNC goes to the server key instead of being broadcast to other apps.
        val topic = IotHelper.pubServerRoutingKey()

        val inputString = Gson().toJson(inputBean)

        send(topic, inputString, true, onSuccess, FinishWithErrorCallback(onFinish))
    }

    /**
     * The id list only picks the topic; the payload never carries ids. Exactly one id sends to
     * that device's key. A null, empty or longer list uses the group key. For example, ["a"] gives
     * pubDeviceRoutingKey("a") and ["a","b"] gives pubGroupRoutingKey().
     */
    private fun queryDeviceStatusWithIdList(
        deviceIdList: List<String>? = null,
        onSuccess: (() -> Unit)? = null,
        onFinish: ((Int) -> Unit)? = null
    ) {
        val inputBean = InputBean()
        inputBean.requestId = UUID.randomUUID().toString()
        inputBean.routingKey = IotHelper.pubAppSelfRoutingKey()

        val inputListBean = InputListBean("QUERY")
        val groupId = try {
            baseInfo["groupId"] as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val userInfoBean = UserInfoBean(null, null, groupId)
        val payloadBean = PayloadBean()
        payloadBean.userInfo = userInfoBean
        inputListBean.payload = payloadBean

        inputBean.inputs = listOf(inputListBean)

        if (deviceIdList == null) {
            val topic = IotHelper.pubGroupRoutingKey()

            val inputString = Gson().toJson(inputBean)

            send(topic, inputString, true, onSuccess, FinishWithErrorCallback(onFinish))
        } else if (deviceIdList.size == 1) {
            val topic = IotHelper.pubDeviceRoutingKey(deviceIdList[0])
            val inputString = Gson().toJson(inputBean)

            send(topic, inputString, true, onSuccess, FinishWithErrorCallback(onFinish))
        } else {
            val topic = IotHelper.pubGroupRoutingKey()
            val inputString = Gson().toJson(inputBean)

            send(topic, inputString, true, onSuccess, FinishWithErrorCallback(onFinish))
        }
    }

    override fun stopDiscoverDevice() {}

    override fun discoverDevice(
        onResult: (List<DeviceListBean>) -> Unit,
        onFinish: ((Int) -> Unit)?
    ) {}

    override fun bindDevice(
        deviceId: String,
        extraInfo: Map<String, Any>?,
        onResult: (DeviceListBean) -> Unit,
        onFail: ((String) -> Unit)?,
        onFinish: ((Int) -> Unit)?,
        onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)?
    ) {}

    override fun bindDevice(
        deviceIds: List<String>,
        extraInfo: Map<String, Any>?,
        onResult: (List<DeviceListBean>) -> Unit,
        onFail: ((List<DeviceListBean>) -> Unit)?,
        onFinish: ((Int) -> Unit)?,
        onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)?
    ) {}

    override fun unbindDevice(
        deviceId: String,
        onResult: (DeviceListBean) -> Unit,
        onFail: ((String) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
    }

    override fun unbindDevice(
        deviceIds: List<String>,
        onResult: (List<DeviceListBean>) -> Unit,
        onFail: ((List<DeviceListBean>) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        // Ids are normalised with convertId, the same way getTopicAndTargets builds device keys.
        logd(TAG, "unbindDevice deviceIds:${deviceIds.toTypedArray().contentToString()}")

        val extraInfoMap = HashMap<String, Any>()

        extraInfoMap["deviceIds"] = deviceIds.map {
            convertId(it)
        }

        val topicAndTargets = getTopicAndTargets(deviceIds)

        // The task's reported ids are mapped back to beans in deviceList, so ids unknown locally
        // drop out of onResult.
        val resetDeviceTask = ResetDeviceTask(
            routingKey = topicAndTargets.topic,
            deviceIdList = deviceIds,
            onResult = { result ->
                logd(TAG, "unbindDevice result:${result.toTypedArray().contentToString()}")
                onResult(deviceList.filter { result.contains(it.deviceId) })
            },
            onFinish = UnbindDeviceFinishCallback(onFinish)
        )
        // The task is given this manager before it is run.
        resetDeviceTask.withManager(this)
        runTask(resetDeviceTask)

    }

    @Synchronized
    override fun addDeviceToGroup(
        deviceIds: List<String>,
        groupId: String?,
        extraInfo: Map<String, Any>?,
        onResult: ((DeviceListBean) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {
        logd(TAG, "addDeviceToGroup deviceIds:${deviceIds.toTypedArray().contentToString()} groupId:$groupId")

        // A null or unknown groupId creates a new GROUP bean with a random 16-character id and the
        // WAN flag. That bean enters deviceList only if a result adds members.
        val groupDeviceBean = deviceList.find { it.deviceId == groupId } ?: run {
            DeviceListBean(
                deviceId = StringUtils.randomString(16),
                type = DeviceType.GROUP.name,
                subList = ArrayList(),
                networkFlags = NetFlag.addFlags(0, NetFlag.WAN.flag)
            )
        }

        // The topic is derived from the member ids, not from the group.
        val topic = getTopicAndTargets(deviceIds).topic

        val addDeviceToGroupTask = AddDeviceToGroupTask(
            routingKey = topic,
            deviceIdList = deviceIds,
            groupId = groupDeviceBean.deviceId!!,

            onResult = { result ->
                logd(TAG, "addDeviceToGroup result:${result.toTypedArray().contentToString()} group:$groupDeviceBean")
                // 拷贝一份组设备实例
                val resultGroupBean = groupDeviceBean.clone() as DeviceListBean
                val subList = ArrayList(resultGroupBean.subList!!)
                //筛选出结果中存在但原群组子设备列表中不存在
                for (it in result) {

                    //检查已有的列表中是否有 result 内的 设备id
                    val hasBean = subList.find { bean -> bean.deviceId == it }
                    // Ids already in the group, or not known in deviceList, yield null and are
                    // skipped. For example, with subList [a], result [a,b,c] and only b known,
                    // subList becomes [a,b].
                    val addBean = if (hasBean == null) {
                        // 保持最少字段即可 deviceId idInt type extType
                        deviceList.find { bean -> bean.deviceId == it }?.let { d -> DeviceListBean(
                            deviceId = d.deviceId,
                            idInt = d.idInt,
                            type = d.type,
                            extType = d.extType) }
                    } else {
                        null
                    }
                    addBean?.let { subList.add(it) }
                }

                if (subList.isNotEmpty()) {
                    // The clone handed to onResult and the stored bean receive the same new
                    // subList instance and both gain the WAN flag.
                    resultGroupBean.subList = subList
                    resultGroupBean.networkFlags = NetFlag.addFlags(resultGroupBean.networkFlags,
                        NetFlag.WAN.flag
                    )

                    groupDeviceBean.subList = subList
                    groupDeviceBean.networkFlags = NetFlag.addFlags(groupDeviceBean.networkFlags,
                        NetFlag.WAN.flag
                    )

                    // For a newly created group, this is where it first enters deviceList. For an
                    // existing group, the same instance is removed and re-added. If the group is
                    // new and no ids were added, subList stays empty and onResult never fires.
                    deviceList.remove(groupDeviceBean)
                    deviceList.add(groupDeviceBean)
                    onResult?.invoke(resultGroupBean)
                }
            },
            onFinish = onFinish
        )
        addDeviceToGroupTask.withManager(this)
        runTask(addDeviceToGroupTask)

    }

    @Synchronized
    override fun removeDeviceFromGroup(
        deviceIds: List<String>,
        groupId: String,
        extraInfo: Map<String, Any>?,
        onResult: ((DeviceListBean) -> Unit)?,
        onFinish: ((Int) -> Unit)?
    ) {

        // If the group is not known locally, the result callback below does nothing.
        val groupDeviceBean = deviceList.find { it.deviceId == groupId }

        val topicAndTargets = getTopicAndTargets(deviceIds)

        val removeDeviceFromGroupTask = RemoveDeviceFromGroupTask(
            routingKey = topicAndTargets.topic,
            deviceIdList = deviceIds,
            groupId = groupId,

            onResult = { result ->
                groupDeviceBean?.let {
                    val resultGroupBean = groupDeviceBean.clone() as DeviceListBean
                    val subList = ArrayList(resultGroupBean.subList!!)
                    // Members are matched by DeviceListBean equality between the subList entries
                    // and the full beans from deviceList.
                    val targetDeviceBeanList = deviceList.filter { result.contains(it.deviceId) }
                    //将需要更新的设备 从原来的群组中移除掉
                    subList.removeAll(targetDeviceBeanList)

                    resultGroupBean.subList = subList

                    // The stored bean and the clone share the new subList instance.
                    groupDeviceBean.subList = subList
                    deviceList.remove(groupDeviceBean)
                    deviceList.add(groupDeviceBean)
                    onResult?.invoke(resultGroupBean)
                }

            },
            onFinish = onFinish
        )
        removeDeviceFromGroupTask.withManager(this)
        runTask(removeDeviceFromGroupTask)

    }

    /**
     * deviceId is not used. The flag is set first so that a later network recovery reconnects.
     * When already connected, this method reports CONNECTED and queries status, but still calls
     * connect. Exceptions from connect are only printed; no DISCONNECTED is reported from here.
     */
    override fun autoConnect(deviceId: String?) {
        logd(TAG, "autoConnect")
        isAutoConnectStarted = true
        if (mqClient.isConnected()) {
            onConnStateChangeList.forEach {
                it(ConnState.CONNECTED)
            }
            queryDevicesStatus()
        } else {
            onConnStateChangeList.forEach {
                it(ConnState.CONNECTING)
            }
        }
        try {
            logd(TAG, "autoConnect connect ")
            mqClient.connect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun disconnect() {
        mqClient.disconnect()
    }

    /**
     * After release, the network listener is gone and the flag is cleared, so no reconnect happens
     * until the manager is set up and autoConnect is called again.
     */
    override fun release() {
        logd(TAG, "release")
        getNetState()?.release()
        netState = null
        isAutoConnectStarted = false
        mqClient.destroy()
    }

    private fun allDeviceOffline() {
        // Only WAN-flagged devices are affected. Their existing states objects are mutated in
        // place, and beans with null states are still included in the list. Listeners run on the
        // calling thread, unlike the UI-thread posts in handleOnStateChange.
        val list = deviceList.filter { NetFlag.isNetSp(it.networkFlags, NetFlag.WAN) }.map {
            it.states?.let {
                it.online = false
            }
            it
        }
        if (list.isNotEmpty()) {
            onStateList.forEach { it(list) }
        }
    }

    fun convertId(id: String): String {
        // Strips colons and lowercases, so "AA:BB:CC" becomes "aabbcc".
        return id.replace(":", "").toLowerCase()
    }

    private fun getNetState(): NetState? {
        if (netState == null) {
            // Throws if contextRef is unset or its context has been collected.
            netState = NetState(contextRef.get()!!)
        }
        return netState
    }

    fun getTopicAndTargets(deviceIds: List<String>, allowAllDevice: Boolean = false): TopicAndTargets {

        val topic: String
        val targetList: List<String>
        // With one id, a known GROUP bean gets its own group key. A known ALL_DEVICE bean gets the
        // general group key only when allowAllDevice is true. Anything else gets the device key of
        // the normalised id, with the original id as the target. Zero or several ids take the
        // general group key, with the ids as targets.
        if (deviceIds.size == 1) {
            val deviceBean = deviceList.find { it.deviceId == deviceIds[0] }

            if (deviceBean != null && deviceBean.type == DeviceType.GROUP.name) {
                topic = IotHelper.pubGroupRoutingKey(deviceBean.deviceId)
                targetList = listOf(deviceIds[0])
            } else if (deviceBean != null && deviceBean.type == DeviceType.ALL_DEVICE.name) {
                if (allowAllDevice) {
                    topic = IotHelper.pubGroupRoutingKey()
                    val groupId = try {
                        baseInfo["groupId"] as String
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                    // The configured groupId is preferred. Without one, the targets are every
                    // real-type device with WAN support.
                    targetList = if (groupId != null) {
                        listOf(groupId)
                    } else {
                        deviceList.filter {
                            DeviceType.isRealDeviceType(it.type) && NetFlag.isWanSp(it.networkFlags)
                        }.mapNotNull { it.deviceId }
                    }
                } else {
                    topic = IotHelper.pubDeviceRoutingKey(convertId(deviceIds[0]))
                    targetList = listOf(deviceIds[0])
                }
            } else {
                topic = IotHelper.pubDeviceRoutingKey(convertId(deviceIds[0]))
                targetList = listOf(deviceIds[0])
            }

        } else {
            topic = IotHelper.pubGroupRoutingKey()
            targetList = deviceIds
        }
        return TopicAndTargets(topic, targetList)
    }

    /**
     * While disconnected, the message is queued only when shouldRetry is true, and neither
     * callback fires. A queued MsgBean keeps just the time, key and message, so the caller's
     * callbacks are never invoked for it.
     */
    internal fun send(routingKey: String, msg: String, shouldRetry: Boolean = true, onSuccess: (() -> Unit)? = null, onFail: (() -> Unit)? = null) {
        logd(TAG, "send routingKey:$routingKey\nmsg:$msg\nshouldRetry:$shouldRetry debugEnabled:$debugEnabled")

        if (connected) {
            logd(TAG, "send isConnected")
            mqClient.publish(routingKey, msg.toByteArray(), actionListener = SendCallback(onSuccess, onFail))
            if (debugEnabled) {
                // The debug listener sees the message after publish has been called, and only on
                // the connected path.
                onDebugSendListener?.invoke(routingKey, msg)
            }
        } else {
            if (shouldRetry) {
                retrySendBeanList.add(MsgBean(System.currentTimeMillis(), routingKey, msg))
                logd(TAG, "produce retrySendBeanList:$retrySendBeanList")
            }
        }
    }

    private fun sendRetryMsg() {
        logd(TAG, "sendRetryMsg retrySendBeanList size: ${retrySendBeanList.size}")
        // A message leaves retrySendBeanList when its resend is delivered, which comes after this
        // loop; the set's iterator allows that.
        doAsync {
            for (bean in retrySendBeanList) {
                // shouldRetry is false, so a resend attempted while disconnected is not queued
                // again. The bean simply stays in the set for the next connection.
                this@MqttManager.send(bean.routingKey, bean.msg, false,
                    RetryDeliveredCallback(retrySendBeanList, bean),
                    RetryEmptyCallback)
            }
            // The sync request is issued after all queued resends have been handed to send.
            syncDevices()
        }
    }

    internal fun handleMessage(topic: String, payloadData: ByteArray) {
        logd(TAG, "handleMessage topic:" + topic + " payload:" + String(payloadData))

        // Kotlin's String(ByteArray) decodes as UTF-8.
        var payloadString: String? = String(payloadData)

        if (debugEnabled) {
            onDebugReceiveListener?.invoke(topic, payloadString!!)
        }

        if (topic.endsWith("/compressed")) {
            // Compressed topics carry Base64 text wrapping gzip data. unzipString returns null
            // when the gzip read fails.
            payloadString = unzipString(payloadString!!)
        }
        if (payloadString == null) {
            Log.e(TAG, "Error:handleMessage `payloadData` is null")
        }
        try {
            // The payload is parsed as OutputBean first. If that lacks an intent or a payload, the
            // same string is parsed again as InputBean. A null string makes Gson return null in
            // both attempts, so nothing is dispatched.
            val output = Gson().fromJson(payloadString, OutputBean::class.java)

            if (output?.intent != null && output.payload != null) {
                // Messages tagged with this manager's own self key are ignored, on both paths.
                if (output.routingKey == IotHelper.pubAppSelfRoutingKey()) {
                    logd(TAG, "handleOutput message OutputBean is send by self!")
                    return
                }
                handleOutput(output)
            } else {
                try {
                    val input = Gson().fromJson(payloadString, InputBean::class.java)

                    if (input != null) {
                        if (input.routingKey == IotHelper.pubAppSelfRoutingKey()) {
                            logd(TAG, "handleOutput message InputBean is send by self!")
                            return
                        }

                        handleInput(input)
                    }
                } catch (e: Exception) {
                    logd(TAG, "handleMessage Gson parse InputBean error")
                    e.printStackTrace()
                }

            }

        } catch (e: Exception) {
            logd(TAG, "handleMessage Gson parse OutputBean error")
            e.printStackTrace()
        }
    }

    private fun unzipString(data: String): String? {
        // Flag 0 is Base64.DEFAULT.
        val decodeData = Base64.decode(data, 0)
        try {
            val out = ByteArrayOutputStream()
            val input = ByteArrayInputStream(decodeData)
            val ungzip = GZIPInputStream(input)
            val buffer = ByteArray(4096)
            var n: Int
            // Reads in 4 KB chunks until read returns -1 at the end of the stream.
            n = ungzip.read(buffer, 0, buffer.size)
            while (n > 0) {
                out.write(buffer, 0, n)
                n = ungzip.read(buffer, 0, buffer.size)
            }
            ungzip.close()
            input.close()
            out.close()
            return out.toString()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    private fun handleOutput(outputBean: OutputBean) {

        try {
            // Any exception thrown inside a handler is caught below and logged. Unknown intents
            // are only logged.
            when (outputBean.intent) {
                "UPDATE" -> {
                    onOutputUpdate(outputBean)
                }

                "EXECUTE" -> {
                    onOutputExecute(outputBean)
                }

                //同步设备
                "SYNC" -> {
                    onOutputSync(outputBean)
                }

                "QUERY" -> {
                    onOutputQuery(outputBean)
                }

                "OTA_UPGRADE" -> {
                    onOutputOtaUpgrade(outputBean)
                }

                "REFRESH" -> {
                    onOutputRefresh(outputBean)
                }

                "DELETE" -> {
                    onOutputDelete(outputBean)
                }

                else -> {
                    logd(TAG, "consume else ")
                }
            }
        } catch (e: Exception) {
            logd(TAG, "handleOutput error")
            e.printStackTrace()

        }
    }

    private fun handleInput(inputBean: InputBean) {
        // Only REFRESH and DELETE inputs are acted on. Each input has its own try, so a failing
        // entry does not stop the rest.
        inputBean.inputs?.forEach {
            try {
                when (it.intent) {
                    "REFRESH" -> {
                        logd(TAG, "handleInput consume REFRESH: ${it.payload?.devices?.size}")

                        it.payload?.let {
                            it.devices?.let { devices ->
                                contextRef.get()?.runOnUiThread { onRefresh?.invoke(devices) }
                                // 去重更新 原来的引用对象被替换掉了
                                deviceList.removeAll(devices)
                                deviceList.addAll(devices)
                                // 订阅群组
                                val extraGroups = devices.filter { d -> d.type == DeviceType.GROUP.name }.map { d -> d.deviceId }
                                // IntArray(n) is zero-filled, giving QoS 0 for every group id.
                                mqClient.subscribe(extraGroups.toTypedArray() as Array<String>, IntArray(extraGroups.size))
                            }
                        }
                    }

                    "DELETE" -> {
                        logd(TAG, "handleInput consume DELETE: ${it.payload?.devices?.size}")

                        it.payload?.let {
                            it.devices?.let {
                                for (device in it) {
                                    // A new list is made per device, so onDelete fires once for
                                    // each incoming device, with an empty list when the id is not
                                    // known locally.
                                    val deleteList = ArrayList<DeviceListBean>()
                                    val localDeviceBean = deviceList.find { f -> f.deviceId == device.deviceId }
                                    localDeviceBean?.let { l ->
                                        if (l.type == DeviceType.GROUP.name) {
                                            // 删除群组 取消群组订阅
                                            mqClient.unsubscribe(arrayOf(l.deviceId!!))
                                        }
                                        deviceList.remove(l)
                                        deleteList.add(l)
                                    }
                                    contextRef.get()?.runOnUiThread { onDelete?.invoke(deleteList) }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                logd(TAG, "handleInput error")
                e.printStackTrace()
            }
        }
    }

    /**
     * A status query for the synced ids is sent before the list is updated. addAll keeps any
     * existing equal beans, unlike the replacement done for REFRESH.
     */
    private fun onOutputSync(outputBean: OutputBean) {
        logd(TAG, "consume SYNC: size:${outputBean.payload?.devices?.size}")

        val deviceIdList = outputBean.payload?.devices?.mapNotNull { it.deviceId }
        // With a single id, the query goes to that device's key; otherwise it goes to the group
        // key.
        queryDeviceStatusWithIdList(deviceIdList)

        outputBean.payload?.devices?.let { devices ->
            deviceList.addAll(devices)
            contextRef.get()?.runOnUiThread { onSync?.invoke(devices) }
            // 订阅群组
            val extraGroups = devices.filter { it.type == DeviceType.GROUP.name }.mapNotNull { it.deviceId }
            mqClient.subscribe(extraGroups.toTypedArray(), IntArray(extraGroups.size))
        }
    }

    private fun onOutputRefresh(outputBean: OutputBean) {
        logd(TAG, "consume REFRESH: ${outputBean.payload?.devices?.size}")

        val deviceIdList = outputBean.payload?.devices?.mapNotNull { it.deviceId }
        // The status query goes out before deviceList is updated, as in onOutputSync.
        queryDeviceStatusWithIdList(deviceIdList)

        outputBean.payload?.devices?.let { devices ->
            contextRef.get()?.runOnUiThread { onRefresh?.invoke(devices) }
            // 去重更新 原来的引用对象被替换掉了
            deviceList.removeAll(devices)
            // Existing equal beans are replaced with the incoming instances.
            deviceList.addAll(devices)
            // 订阅群组
            val extraGroups = devices.filter { it.type == DeviceType.GROUP.name }.mapNotNull { it.deviceId }
            mqClient.subscribe(extraGroups.toTypedArray(), IntArray(extraGroups.size))
        }
    }

    private fun onOutputQuery(outputBean: OutputBean) {
        logd(TAG, "consume QUERY: ${outputBean.payload?.devices?.size}")

        // QUERY and UPDATE outputs are handled identically.
        outputBean.payload?.devices?.let {
            handleOnStateChange(it)
        }
    }

    private fun onOutputUpdate(outputBean: OutputBean) {
        logd(TAG, "consume UPDATE: ${outputBean.payload?.devices?.size}")

        outputBean.payload?.devices?.let {
            handleOnStateChange(it)
        }
    }

    private fun onOutputDelete(outputBean: OutputBean) {
        logd(TAG, "consume DELETE:")

        outputBean.payload?.devices?.let {
            for (device in it) {
                val deleteList = ArrayList<DeviceListBean>()
                val localDeviceBean = deviceList.find { f -> f.deviceId == device.deviceId }
                localDeviceBean?.let { l ->
                    if (l.type == DeviceType.GROUP.name) {
                        // 删除群组 取消群组订阅
                        mqClient.unsubscribe(arrayOf(l.deviceId!!))
                    }
                    deviceList.remove(l)
                    deleteList.add(l)
                }
                // As in handleInput, onDelete fires once per incoming device, with an empty list
                // for unknown ids.
                contextRef.get()?.runOnUiThread { onDelete?.invoke(deleteList) }
            }
        }
    }

    private fun onOutputExecute(outputBean: OutputBean) {
        logd(TAG, "consume EXECUTE:")

        contextRef.get()?.runOnUiThread {
            // The whole OutputBean goes through a JSON round trip to reach a Map. Gson reads
            // untyped JSON numbers as Double.
            val command = Gson().fromJson(Gson().toJson(outputBean), HashMap::class.java) as Map<String, Any>
            onCommandList.forEach { it(command) }
        }
        // A second, separate post runs OutputExecuteCallback after the command listeners have been
        // queued.
        contextRef.get()?.runOnUiThread(OutputExecuteCallback(outputBean))
    }

    private fun onOutputOtaUpgrade(outputBean: OutputBean) {
        contextRef.get()?.runOnUiThread {
            // Nothing is reported when the payload carries no devices.
            outputBean.payload?.devices?.let {
                otaStateListener?.invoke(it)
            }
        }
    }

    private fun handleOnStateChange(states: List<DeviceListBean>) {
        val statesList = ArrayList<DeviceListBean>()

        // 有 states 的设备直接回调 只有 statesHex 的设备转成 map 交给命令监听
        val statesHexMapList = states.filter { it.statesHex != null || it.states != null }.mapNotNull { bean ->
            var map: HashMap<String, Any>? = null
            // For example, [A with states, B with only statesHex, C with neither] yields
            // statesList [A] and one map for B holding its statesHex and deviceId. C is filtered
            // out, and A's null map drops out of mapNotNull.
            if (bean.states != null) {
                statesList.add(bean)
            } else if (bean.statesHex != null) {
                map = HashMap()
                map["statesHex"] = bean.statesHex!!
                if (bean.deviceId != null) {
                    map["deviceId"] = bean.deviceId!!
                }
            }
            map
        }

        val stateMap = hashMapOf<String, Any>(
            "statesHexMapList" to statesHexMapList,
            "net" to "mesh"
        )
        // Command listeners always receive stateMap, even when statesHexMapList is empty.
        contextRef.get()?.runOnUiThread {
            onCommandList.forEach { it(stateMap) }
        }

        // State listeners are called only when at least one bean carried states.
        if (statesList.isNotEmpty()) {
            contextRef.get()?.runOnUiThread {
                onStateList.forEach { it(statesList) }
            }
        }
    }
}
