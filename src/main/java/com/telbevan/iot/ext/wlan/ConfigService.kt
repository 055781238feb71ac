/*
 * Sends Wi-Fi scan and connect requests to a device over a TCP socket on a fixed port, and reports
 * each reply through the caller's success or failure callback. init registers a network-state
 * handler, and release tears it down again. scanWlan and connectWlan each claim their own atomic
 * flag, then on a background thread build or re-point the shared client through buildApi and
 * subscribe to the reactive reply. The client, the service and the two flags are shared by every
 * request. Losing the network, a failed request, or release clears them so a new request can
 * start.
 */
package com.telbevan.iot.ext.wlan

import android.content.Context
import android.net.NetworkInfo
import bizsocket.core.AbstractBizSocket
import bizsocket.core.Configuration
import com.telbevan.iot.api.bean.InputBean
import com.telbevan.iot.api.bean.InputListBean
import com.telbevan.iot.api.bean.OutputBean
import com.telbevan.iot.api.bean.PayloadBean
import com.telbevan.iot.api.bean.UserInfoBean
import com.telbevan.iot.api.bean.WlanBean
import com.telbevan.iot.ext.wlan.api.BuildTcpApi
import com.telbevan.iot.ext.wlan.api.DefaultTcpClient
import com.telbevan.iot.ext.wlan.api.TcpService
import com.telbevan.iot.ext.wlan.config.Const
import com.telbevan.iot.library.log.logd
import com.telbevan.iot.library.utils.WlanState
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class ConfigService : Releasable {
    private var contextRef: WeakReference<Context>? = null
    private var wlanState: WlanState? = null

    internal val TAG = "ConfigService"
    /**
     * Built once, from the first client. Later buildApi calls re-point that same client object, so
     * this service stays bound to it until releaseClient or release drops the client.
     */
    internal var service: TcpService? = null
    internal var client: AbstractBizSocket? = null
    /**
     * Each flag allows one request of its kind in flight. compareAndSet claims it and each outcome
     * clears it. The reply handlers check it first, so a reply arriving after a reset is dropped.
     */
    internal val isScanning = AtomicBoolean(false)
    internal val isConnecting = AtomicBoolean(false)

    /**
     * A null NetworkInfo is ignored. Only a reported loss of connection drops the client and frees
     * both flags.
     */
    private val onStateChange: (NetworkInfo?) -> Unit = { networkInfo ->
        if (networkInfo != null && !networkInfo.isConnected) {
            client?.disconnect()
            client = null
            isScanning.set(false)
            isConnecting.set(false)
        }
    }


    fun init(context: Context) {
        contextRef = WeakReference(context)
        // WlanState is created only on the first init, but its settings and handler are re-applied
        // on every call.
        if (wlanState == null) {
            wlanState = WlanState(context)
        }
        wlanState?.apply {
            skipFirstState = true
            this.onStateChange = this@ConfigService.onStateChange
        }
    }


    fun scanWlan(address: InetAddress, onSuccess: (OutputBean) -> Unit, onFail: (error: String?) -> Unit) {
        logd(TAG, "scanWlan isScanning:${isScanning.get()}")
        // While a scan is pending, a second call gets onFail("Connecting") at once and sends
        // nothing.
        if (!isScanning.compareAndSet(false, true)) {
            onFail.invoke("Connecting")
            return
        }
        // Runs off the caller's thread because buildApi can sleep for a second and connect over
        // the network.
        doAsync {
            buildApi(address)
            val scanWlanCmd = InputBean()
            val inputList = InputListBean()
            inputList.intent = "SCANWLAN"
            scanWlanCmd.requestId = UUID.randomUUID().toString()
            scanWlanCmd.inputs = listOf(inputList)

            logd(TAG, "scanWlan send isConnected:${client?.isConnected}")
            service?.scanWlan(scanWlanCmd)?.subscribe(object : Consumer<OutputBean> {
                override fun accept(responseBean: OutputBean) {
                    logd(TAG, "scanWlan onNext isScanning ${isScanning.get()} ResponseBean:$responseBean")
                    // Only the first of success or error is reported. Once the flag is cleared,
                    // later events return early.
                    if (!isScanning.get()) {
                        return
                    }
                    isScanning.set(false)
                    onSuccess.invoke(responseBean)
                    // A scan does not keep the socket: the client is dropped after the single
                    // result.
                    releaseClient()
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    logd(TAG, "scanWlan send onError isScanning ${isScanning.get()}")
                    t.printStackTrace()
                    if (!isScanning.get()) {
                        return
                    }
                    isScanning.set(false)
                    releaseClient()
                    onFail.invoke(t.message.toString())
                }
            }, object : Action {
                // Completion without a value still frees the flag and drops the client.
                override fun run() {
                    logd(TAG, "scanWlan send onComplete isScanning ${isScanning.get()}")
                    isScanning.set(false)
                    releaseClient()
                }
            })
        }
    }

    /**
     * 构建 TCP Client
     */
    internal fun buildApi(address: InetAddress?) {
        // A null address leaves any existing client as it is. That is how connectWlan with a null
        // address reuses an open connection.
        if (address == null) {
            return
        }
        logd(TAG, "buildApi ")
        val config = Configuration.Builder()
            .host(address.hostName)
            .port(Const.COMM_PORT)
            .logEnable(true)
            .heartbeat(60)
            .build()
        // The first call creates the client and its service. Later calls reconfigure the same
        // client instead.
        if (client == null) {
            logd(TAG, "buildApi client == null")
            client = DefaultTcpClient(config)
            logd(TAG, "buildApi new client:$client")
            service = BuildTcpApi.with(client!!).build()
        } else {
            logd(
                TAG,
                "buildApi client != null oldHost:${client?.configuration?.host} newHost:${address.hostName} client:${client} connected:${client?.isConnected}"
            )
            // Reconnection is unbound before disconnecting, so the client is not brought back up
            // against the old host before the new configuration is set.
            client?.socketConnection?.unbindReconnectionManager() // 主动关闭重连
            client?.disconnect()
            Thread.sleep(1000)
            client?.configuration = config // 由于 configuration 绑定address, 所以要重新赋值
        }
        // A failed connect is only printed. buildApi returns normally and the caller still sends
        // its request.
        try {
            logd(TAG, "buildApi doConnect")
            client?.connect()
            client?.socketConnection?.bindReconnectionManager() // 绑定重连
            client?.socketConnection?.startHeartBeat() // 由于客户端设置了心跳间隔，要开启心跳
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun connectWlan(
        ssid: String,
        key: String?,
        encType: String,
        extInfo: Map<String, Any>,
        onSuccess: (OutputBean) -> Unit,
        onFail: (error: String?) -> Unit
    ) {
        // Passes a null address, so this sends over whatever client an earlier call left open, and
        // fails when no call has built one yet.
        connectWlan(ssid, key, encType, extInfo, null, onSuccess, onFail)
    }

    fun connectWlan(
        ssid: String,
        key: String?,
        encType: String?,
        extInfo: Map<String, Any>,
        address: InetAddress?,
        onSuccess: (OutputBean) -> Unit,
        onFail: (error: String?) -> Unit
    ) {
        // The key is logged as is only when it is null or empty; any other key is shown as
        // asterisks.
        logd(TAG, "connectWlan ssid:$ssid key:${if (key.isNullOrEmpty()) key else "******"} encType:$encType address:$address")
        // Scan and connect use separate flags, so one of each can run at the same time over the
        // shared client.
        if (!isConnecting.compareAndSet(false, true)) {
            onFail.invoke("Connecting")
            return
        }
        doAsync {
            buildApi(address)

            val data = InputBean()
            val inputList = InputListBean()
            inputList.intent = "CONNECTWLAN"
            val payload = PayloadBean()
            val wlan = WlanBean()
            wlan.ssid = ssid
            wlan.type = encType
            // A null or empty key is left off the wlan entry, so no key field is set.
            if (!key.isNullOrEmpty()) {
                wlan.key = key
            }
            val wlanList = listOf<WlanBean>(wlan)

            payload.wlanList = wlanList
            // The user info block is added only when extInfo has entries. userId, token, groupId
            // and exchange go through toString even when absent. For example, mapOf("userId" to 7)
            // yields userId "7" and token "null". host and locale are set only when present and
            // non-null.
            if (!extInfo.isNullOrEmpty()) {
                val userInfo = UserInfoBean()
                userInfo.userId = extInfo["userId"].toString()
                userInfo.token = extInfo["token"].toString()
                userInfo.groupId = extInfo["groupId"].toString()
                userInfo.exchange = extInfo["exchange"].toString()
                if (extInfo.containsKey("host") && extInfo["host"] != null) {
                    userInfo.host = extInfo["host"].toString()
                }
                if (extInfo.containsKey("locale") && extInfo["locale"] != null) {
                    userInfo.locale = extInfo["locale"].toString()
                }
                payload.userInfo = userInfo
            }
            inputList.payload = payload
            data.requestId = UUID.randomUUID().toString()
            data.inputs = listOf(inputList)

            logd(TAG, "connectWlan send isConnected:${client?.isConnected}")
            // Unlike a scan, a successful connect keeps the client open. Only an error releases
            // it.
            service?.connectWlan(data)?.subscribe(object : Consumer<OutputBean> {
                override fun accept(responseBean: OutputBean) {
                    logd(TAG, "connectWlan send isConnecting:${isConnecting.get()} onNext:$responseBean ")
                    if (!isConnecting.get()) {
                        return
                    }
                    isConnecting.set(false)
                    onSuccess.invoke(responseBean)
                }
            }, object : Consumer<Throwable> {
                override fun accept(t: Throwable) {
                    t.printStackTrace()
                    logd(TAG, "connectWlan send onError isConnecting ${isConnecting.get()} 返回失败:$t")
                    if (!isConnecting.get()) {
                        return
                    }
                    isConnecting.set(false)
                    releaseClient()
                    onFail.invoke(t.message.toString())
                }
            }, object : Action {
                // Completion only frees the flag and leaves the client connected.
                override fun run() {
                    isConnecting.set(false)
                }
            }) ?: run {
                // No service was ever built, so there is nothing to send the request over.
                isConnecting.set(false)
                onFail.invoke("Not connected")
            }
        }
    }

    /**
     * Only the client is dropped, and service keeps its old reference. The next buildApi with an
     * address sees a null client and builds a fresh client and service.
     */
    internal fun releaseClient() {
        client?.disconnect()
        client = null
    }

    override fun release() {
        // Unregistering WlanState ends network-loss cleanup, so init must run again before that
        // handler works.
        wlanState?.release()
        wlanState = null
        client?.disconnect()
        client = null
        isScanning.set(false)
        isConnecting.set(false)
    }
}
