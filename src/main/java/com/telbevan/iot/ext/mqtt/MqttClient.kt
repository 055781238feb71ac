/*
 * Wraps the Paho Android MQTT client behind the MQClient interface and fans its events out to
 * plain Kotlin listener lists. init stores the context and config merges settings into baseInfo;
 * both must run before connect, which decides whether to disconnect first, reuse the connection or
 * call doConnect. doConnect reads baseInfo, creates or reuses the MqttAndroidClient, and starts an
 * asynchronous connect. The callbacks it installs keep connecteState current, resubscribe the
 * configured topics and notify listeners. Tokens and messages reach listeners as maps built by the
 * mapFrom helpers, and destroy tears down the client and service so that init can run again.
 */
package com.telbevan.iot.ext.mqtt

import android.content.Context
import android.content.Intent
import com.telbevan.iot.library.log.logd
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttService
import org.eclipse.paho.android.service.MqttTraceHandler
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import java.lang.ref.WeakReference
import java.util.Properties
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.SocketFactory

/**
 * Shared state is the current client, the merged settings in baseInfo, the change flag,
 * connecteState and four listener lists, all of which Paho callbacks and public calls read and
 * write.
 */
class MqttClient : MQClient {

    /**
     *  MQTTConnStatus
     *  用于表示当前连接状态
     */
    enum class MQTTConnStatus(msg: String) {
        PENDING("Pending"),
        INITIAL("Initial"),
        CONNECTING("Connecting"),
        CONNECTED("Connected"),
        NOTCONNECTED_WAITINGFORINTERNET("Init"),
        NOTCONNECTED_USERDISCONNECT("Init"),
        NOTCONNECTED_DATADISABLED("Init"),
        NOTCONNECTED_UNKNOWNREASON("Init")
    }

    private val TAG = "MqttClient"

    // 是否已进行过初始化
    private var isInitialized = false

    // Mqtt Client
    private var mqttClient: MqttAndroidClient? = null

    // 上下文的弱引用
    private lateinit var ref: WeakReference<Context>

    /**
     * Optional; doConnect applies it only if it was set, otherwise Paho keeps its default socket
     * factory.
     */
    private lateinit var socketFactory: SocketFactory

    private lateinit var sslProperties: Properties

    /**
     * doConnect appends the configured topics here each time it runs.
     */
    private var topicList: ArrayList<String> = ArrayList()

    // 用于Mqtt连接成功时回调
    private val onConnectedListenerList: ArrayList<(asyncActionToken: Map<String, Any>?) -> Unit> = ArrayList()

    // 用于Mqtt连接断开时回调
    private val onDisconnectedListenerList: ArrayList<(asyncActionToken: Map<String, Any>?, exception: Throwable?) -> Unit> = ArrayList()

    // 用于Mqtt收到message时回调，包括重复消息
    private val onMessageList: ArrayList<(topic: String?, message: Map<String, Any>?) -> Unit> = ArrayList()

    // 用于Mqtt消息发送后服务端收到后的回调
    private val onDeliveryCompleteList: ArrayList<(asyncActionToken: Map<String, Any>?) -> Unit> = ArrayList()

    // 存储Map格式的私有化配置信息
    private val baseInfo: HashMap<String, Any?> = HashMap()

    /**
     * Set only when clientId, userId, token or url replaces a different non-null value; e.g. url
     * "a" then "b" sets it, but a first url or the same url again does not. connect reads it and
     * resets it.
     */
    private var isConfigChanged = false

    // 当前连接状态
    private val connecteState = AtomicBoolean(false)


    /**
     * Connection callbacks call this with null, so connected listeners always receive null. For a
     * real token, the map holds isComplete and messageId.
     */
    fun mapFromMqttToken(token: IMqttToken?): Map<String, Any>? {
        logd(TAG, "mapFromMqttToken :$token")
        token ?: return null
        return HashMap<String, Any>().also {
            it["isComplete"] = token.isComplete
            // The "Exception" key is present only when the token carries one, so consumers should
            // test for the key rather than for a null value.
            token.exception?.let { e -> it["Exception"] = e }
            it["messageId"] = token.messageId
        }
    }


    /**
     * Returns null for a null token; otherwise it adds grantedQos, sessionPresent and the nested
     * message map to the fields used in mapFromMqttToken.
     */
    fun mapFromMqttDeliveryToken(token: IMqttDeliveryToken?): Map<String, Any>? {
        return token?.run {
            HashMap<String, Any>().also {
                it["isComplete"] = isComplete
                exception?.let { e -> it["Exception"] = e }
                it["messageId"] = messageId
                grantedQos?.let { q -> it["grantedQos"] = q }
                it["sessionPresent"] = sessionPresent
                // mapFromMqttMessage returns non-null for a non-null message, so the !! here
                // cannot fail.
                message?.let { m ->
                    it["message"] = mapFromMqttMessage(m)!!
                }
            }
        }// else return null
    }

    /**
     * The payload byte array is put into the map as is, so listeners receive the raw bytes.
     */
    fun mapFromMqttMessage(message: MqttMessage?): Map<String, Any>? {
        return message?.run {
            HashMap<String, Any>().also {
                it["id"] = id
                it["isDuplicate"] = isDuplicate
                it["isRetained"] = isRetained
                it["qos"] = qos
                it["payload"] = payload
            }
        }// else return null
    }


    /**
     *  初始化
     *  @param context 上下文
     */
    override fun init(context: Context) {
        logd(TAG, "init")
        /**
         *  该标记用于避免重复初始化
         */
        if (isInitialized) {
            return
        }
        // The flag is set before ref, and destroy clears it again so a later init can store a new
        // context.
        isInitialized = true
        // Only a weak reference is kept. doConnect and destroy read ref, a lateinit, so init must
        // come before either of them.
        ref = WeakReference<Context>(context)
    }

    override fun config(map: Map<String, Any>) {
        // Merges rather than replaces: keys absent from map keep their earlier values.
        mergeConfigInfo(map)
    }

    private fun mergeConfigInfo(configInfo: Map<String, Any>?) {
        configInfo?. apply {
            try {
                // topicList is cast without checking its elements and never sets isConfigChanged,
                // so a new topic list alone does not force a reconnect.
                if (configInfo.containsKey("topicList")) {
                    baseInfo["topicList"] = configInfo["topicList"] as List<String>
                }
                if (configInfo.containsKey("clientId")
                    && configInfo["clientId"] is String) {
                    // A previous value is compared only when one exists, so the first clientId
                    // ever set counts as configuration, not as a change.
                    if(baseInfo["clientId"] != null && (baseInfo["clientId"] != configInfo["clientId"] as String)){
                        isConfigChanged = true
                    }
                    baseInfo["clientId"] = configInfo["clientId"] as String
                }
                if (configInfo.containsKey("userId")
                    && configInfo["userId"] is String) {
                    if(baseInfo["userId"] != null && (baseInfo["userId"] != configInfo["userId"] as String)){
                        isConfigChanged = true
                    }
                    baseInfo["userId"] = configInfo["userId"] as String
                }
                if (configInfo.containsKey("token")
                    && configInfo["token"] is String) {
                    if(baseInfo["token"] != null && (baseInfo["token"] != configInfo["token"] as String)){
                        isConfigChanged = true
                    }
                    baseInfo["token"] = configInfo["token"] as String
                }
                if (configInfo.containsKey("url") && configInfo["url"] is String) {
                    if (baseInfo["url"] != null && (baseInfo["url"] != configInfo["url"] as String)) {
                        isConfigChanged = true
                    }
                    baseInfo["url"] = configInfo["url"] as String
                }
            }catch (e: Exception){
                // A failed cast ends the merge at that key. A non-List topicList throws here
                // before clientId, userId, token and url are read, so none of them is updated.
                e.printStackTrace()
            }
        }
    }

    override fun setSocketFactory(socketFactory: SocketFactory) {
        this.socketFactory = socketFactory
    }

    override fun setSSLProperties(sslProperties: Properties) {
        this.sslProperties = sslProperties
    }

    override fun isConnected(): Boolean {
        // With no client yet this is false rather than an error.
        return if(mqttClient == null) false else mqttClient!!.isConnected
    }

    override fun isServerConnected(url: String?): Boolean {
        /**
         * 当 url 与已有client中server Uri不同时，即使client中已连接也返回 false
         */
        return url?.let { it == mqttClient?.serverURI && isConnected() } ?: false
    }

    override fun connect() {
        /**
         * 当配置未改变时，若已连接则不进行连接， 此处为了避免重复连接
         */
        logd(TAG, "connect this:$this")
        logd(TAG, "connect url:${baseInfo["url"]} isServerConnected:${isServerConnected(baseInfo["url"] as String)} isConfigChanged:$isConfigChanged")

        // Only clientId is checked here; doConnect checks url, userId and token.
        if (baseInfo["clientId"] == null) {
            throw Exception("connect: clientId is null ! Will not do connect!")
        }

        if (isConfigChanged) {  // 配置改变后，需判断当前是否已连接
            // The flag is cleared before the asynchronous disconnect starts, so a second connect
            // call does not disconnect again.
            isConfigChanged = false
            // A url that is unset or not a String becomes null, which makes isServerConnected
            // false, and control falls through to doConnect.
            if (isServerConnected(try { baseInfo["url"] as String} catch (e: Exception){ e.printStackTrace(); null })) {
                // doConnect runs after the disconnect either succeeds or fails, so a changed
                // configuration always ends in a new connect attempt.
                mqttClient?.disconnect(null, object : IMqttActionListener{
                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        logd(TAG, "connect isConnected disconnect onSuccess")
                        doConnect()
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        logd(TAG, "connect isConnected disconnect onFailure:$exception")
                        doConnect()
                    }
                })
                // Returning here prevents a second doConnect from racing the one in the listener
                // above.
                return
            }
        } else {    // 配置未改变
            // Configuration unchanged and already connected: nothing to do.
            if (isConnected()) {
                return
            }
        }
        doConnect()
    }

    override fun disconnect() {
        // The disconnect is asynchronous, but connecteState is cleared at once. The client object
        // is kept so a later doConnect can reuse it.
        mqttClient?.disconnect()
        connecteState.set(false)
    }

    /**
     * Validates the settings, picks the client, builds options, starts the connect and then
     * installs the event and trace callbacks. Any connect attempt goes through here.
     */
    private fun doConnect() {
        logd(TAG, "doConnect")
        // A missing or non-String value throws inside the try and becomes null, so the blank
        // checks below report it with a readable message.
        val url = try { baseInfo["url"] as String} catch (e: Exception){ e.printStackTrace(); null }
        val clientId = try { baseInfo["clientId"] as String} catch (e: Exception){ e.printStackTrace(); null }
        val userName = try { baseInfo["userId"] as String} catch (e: Exception){ e.printStackTrace(); null }
        val password = try { baseInfo["token"] as String} catch (e: Exception){ e.printStackTrace(); null }
        val topics = try { baseInfo["topicList"] as List<String>} catch (e: Exception){ e.printStackTrace(); null }
        topics?.apply {
            topicList.addAll(this)
        }
        // The checks run in order url, clientId, userName, password, and the first one that is
        // blank is the one reported.
        if (url.isNullOrBlank()) throw Exception("url is not set! You should set url with config() or connect()")
        if (clientId.isNullOrBlank()) throw Exception("clientId is not set! You should set clientId with config() or connect()")
        if (userName.isNullOrBlank()) throw Exception("userName is not set! You should set userName with config() or connect()")
        if (password.isNullOrBlank()) throw Exception("password is not set! You should set password with config() or connect()")

        // The existing client is reused only when both url and clientId match; e.g. the same url
        // with a new clientId builds a new client.
        if (mqttClient == null || mqttClient?.serverURI != url || mqttClient?.clientId != clientId) {
            logd(TAG, "new MqttAndroidClient")
            // A client serves one url and clientId, so a changed one gets a new client; the old
            // one is disconnected and its receiver and service binding are released first.
            if (isConnected()) mqttClient?.disconnect()
            mqttClient?.unregisterResources()
            mqttClient = MqttAndroidClient(ref.get()?.applicationContext, url, clientId)
        }

        // 10-second connect timeout, automatic reconnect, 60-second keep-alive, MQTT 3.1.1 and a
        // clean session. With a clean session the broker keeps no subscriptions between
        // connections, which is why every connect callback below subscribes again.
        val connOpts = MqttConnectOptions().also {
            it.connectionTimeout = 10
            it.isAutomaticReconnect = true
            it.keepAliveInterval = 60
            it.mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
            it.isCleanSession = true
            // lateinit fields must be checked with isInitialized before reading, or the read would
            // throw.
            if (this::socketFactory.isInitialized) {
                it.socketFactory = socketFactory
            }
            if (this::sslProperties.isInitialized) {
                it.sslProperties = sslProperties
            }
            it.userName = userName
            // Paho takes the password as a char array.
            it.password = password.toCharArray()
        }
        try {
            logd(TAG, "connect doing connect connOpts:${connOpts}")
            // connect returns before the outcome is known; the listener reports the result. The
            // surrounding try only catches errors thrown while starting the attempt.
            mqttClient?.connect(connOpts, null, object: IMqttActionListener{
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    logd(TAG, "connect onSuccess")
                    connecteState.set(true)
                    // All configured topics are subscribed at QoS 0, with one qos entry per topic;
                    // e.g. topics [a, b] give qos [0, 0]. A topicList must be configured, or the
                    // elvis throws inside this callback.
                    subscribe(topics?.toTypedArray()
                        ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Array<kotlin.String>"), topics.map { 0 }.toIntArray())
                    onConnectedListenerList.forEach { onConnect ->
                        onConnect(mapFromMqttToken(null))
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    logd(TAG, "connect onFailure")
                    // A failed connect reaches disconnected listeners with a null token and the
                    // exception.
                    connecteState.set(false)
                    onDisconnectedListenerList.forEach { onDisconnect ->
                        onDisconnect(null, exception)
                    }
                }

            })
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // The callback is set after connect is started. connectComplete also fires after each
        // automatic reconnect, which restores subscriptions and the connected state.
        mqttClient?.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {

                logd(TAG, "connectComplete")
                // The connection is checked again before the state is marked connected and
                // listeners are told.
                if (mqttClient?.isConnected == true) {
                    connecteState.set(true)
                    subscribe(
                        topics?.toTypedArray()
                            ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Array<kotlin.String>"),
                        topics.map { 0 }.toIntArray())
                    onConnectedListenerList.forEach {
                        it(mapFromMqttToken(null))
                    }
                }
            }

            override fun messageArrived(topic: String?, message: MqttMessage?) {
                logd(TAG, "messageArrived thread:${Thread.currentThread()}")
                // A message arriving while the flag is false is taken as proof of a connection:
                // the flag is set, topics are subscribed again and connected listeners run before
                // the message is delivered.
                if (!connecteState.get()) {
                    connecteState.set(true)
                    subscribe(
                        topics?.toTypedArray()
                            ?: throw TypeCastException("null cannot be cast to non-null type kotlin.Array<kotlin.String>"),
                        topics.map { 0 }.toIntArray())
                    onConnectedListenerList.forEach {
                        it(mapFromMqttToken(null))
                    }
                }
                // Every message listener gets the topic and the message map, including redelivered
                // duplicates.
                onMessageList.forEach { onMessage ->
                    onMessage(topic, mapFromMqttMessage(message))
                }
            }

            override fun connectionLost(cause: Throwable?) {
                // With automatic reconnect on, a lost connection is followed later by
                // connectComplete if the broker comes back.
                connecteState.set(false)
                onDisconnectedListenerList.forEach { onDisconnect ->
                    onDisconnect(null, cause)
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
                // Runs when the broker has acknowledged a publish, and passes the delivery token
                // as a map.
                onDeliveryCompleteList.forEach {
                    it(mapFromMqttDeliveryToken(token))
                }
            }
        })

        // Tracing is turned off, so the handler below logs only if tracing is turned on elsewhere.
        mqttClient?. setTraceEnabled(false)

        mqttClient?. setTraceCallback(object : MqttTraceHandler {
            override fun traceDebug(tag: String?, message: String?) {
                logd("MQTraceCallback", "traceDebug tag:$tag\nmessage:$message")
            }

            override fun traceException(tag: String?, message: String?, e: Exception?) {
                logd("MQTraceCallback", "traceException tag:$tag\nmessage:$message\ne:$e")
            }

            override fun traceError(tag: String?, message: String?) {
                logd("MQTraceCallback", "traceError tag:$tag\nmessage:$message")
            }
        })
    }

    override fun publish(
        topic: String,
        payload: ByteArray,
        qos: Int,
        retained: Boolean,
        userContext: Any?,
        actionListener: ActionListener?
    ) {
        // Without a client the safe call skips the publish and actionListener is never called.
        mqttClient?. publish(
            topic,
            payload,
            qos,
            retained,
            userContext, ActionListenerAdapter(actionListener)
        )
    }

    override fun subscribe(
        topicFilters: Array<String>,
        qos: IntArray,
        userContext: Any?,
        actionListener: ActionListener?
    ) {
        // A subscribe on an existing but disconnected client is dropped, and so is one without
        // topics (a broker drops the connection on an empty SUBSCRIBE). With no client, the safe
        // call does nothing.
        if (topicFilters.isEmpty() || mqttClient != null && !mqttClient!!.isConnected) {
            return
        }
        // The adapter converts Paho tokens to maps before the caller's listener sees them.
        mqttClient?. subscribe(topicFilters, qos, userContext, ActionListenerAdapter(actionListener))
    }

    override fun unsubscribe(
        topicFilters: Array<String>,
        userContext: Any?,
        actionListener: ActionListener?
    ) {
        // Unlike subscribe, this is not guarded by a connection check; it is handed straight to
        // the client when one exists.
        mqttClient?. unsubscribe(
            topicFilters,
            userContext, ActionListenerAdapter(actionListener)
        )
    }

    override fun addConsumeListener(
        onMessage: ((topic: String?, message: Map<String, Any>?) -> Unit)?,
        onDeliveryComplete: ((asyncActionToken: Map<String, Any>?) -> Unit)?
    ) {
        // Null arguments are ignored. Adding the same lambda twice registers it twice, so it is
        // called twice per event.
        onMessage?.let { onMessageList.add(it) }
        onDeliveryComplete?.let { onDeliveryCompleteList.add(it) }
    }

    override fun removeConsumeListener(
        onMessage: ((topic: String?, message: Map<String, Any>?) -> Unit)?,
        onDeliveryComplete: ((asyncActionToken: Map<String, Any>?) -> Unit)?
    ) {
        // Removal is by equality and drops only the first match, so the caller must pass the same
        // lambda instance it added.
        onMessage?.let { onMessageList.remove(it) }
        onDeliveryComplete?.let { onDeliveryCompleteList.remove(it) }
    }

    override fun addConnectionListener(
        onConnected: ((asyncActionToken: Map<String, Any>?) -> Unit)?,
        onDisconnected: ((asyncActionToken: Map<String, Any>?, exception: Throwable?) -> Unit)?
    ) {
        onConnected?.let { onConnectedListenerList.add(it) }
        onDisconnected?.let { onDisconnectedListenerList.add(it) }
    }

    override fun removeConnectionListener(
        onConnected: ((asyncActionToken: Map<String, Any>?) -> Unit)?,
        onDisconnected: ((asyncActionToken: Map<String, Any>?, exception: Throwable?) -> Unit)?
    ) {
        onConnected?.let { onConnectedListenerList.remove(it) }
        onDisconnected?.let { onDisconnectedListenerList.remove(it) }
    }

    override fun destroy() {
        // Resources are released and the client is closed before the service stop, and the client
        // reference is dropped afterwards.
        mqttClient?.unregisterResources()
        mqttClient?.close()
        val context = ref.get()
        val applicationContext = context?.applicationContext
        // stopRet is null when the context is gone; otherwise it is the Boolean result of
        // stopService for MqttService.
        val stopRet = if(context != null && applicationContext != null) applicationContext.stopService(Intent(ref.get(), MqttService::class.java)) else null
        logd(TAG, "destroy stopRet:$stopRet")
        ref.clear()
        connecteState.set(false)
        mqttClient = null
        // baseInfo and isConfigChanged are kept, so a new init and connect reuse the old settings,
        // but every listener must be added again.
        isInitialized = false
        onConnectedListenerList.clear()
        onDeliveryCompleteList.clear()
        onDisconnectedListenerList.clear()
        onMessageList.clear()
    }

    /**
     * Being an inner class lets it use the outer mapFromMqttToken. A null actionListener makes
     * both callbacks do nothing.
     */
    inner class ActionListenerAdapter(
        actionListener: ActionListener?
    ) : IMqttActionListener {

        private val actionListener = actionListener

        override fun onSuccess(asyncActionToken: IMqttToken?) {
            actionListener?.onSuccess(mapFromMqttToken(asyncActionToken))
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            actionListener?.onFailure(mapFromMqttToken(asyncActionToken), exception)
        }
    }

}
