/*
 * WlanClient implements Manager for devices reached over the local Wi-Fi network. init stores a
 * weak Context and a config map. discoverDevice runs DiscoverService in the background and adds
 * every reported device to deviceList. scanWlan and connectWlan stop discovery, pick a target
 * address from that cache (or the Wi-Fi gateway when deviceId is null), and hand the call to
 * ConfigService, posting most results back on the UI thread. init must come first, because several
 * paths use !! on the Context and throw if it is absent.
 */
package com.telbevan.iot.ext.wlan

import android.content.Context
import com.telbevan.iot.api.ConnState
import com.telbevan.iot.api.Controller
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.InitState
import com.telbevan.iot.api.Manager
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.OtaHandler
import com.telbevan.iot.api.Promise
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.api.bean.NameBean
import com.telbevan.iot.api.bean.WlanBean
import com.telbevan.iot.ext.wlan.util.NetUtil
import com.telbevan.iot.library.log.logd
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.util.HashMap
import java.util.concurrent.ConcurrentSkipListSet
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class WlanClient : Manager {

    internal val TAG = "WlanClient"
    /**
     * Set only by init, so it is null before init. Once the Context is collected, callbacks
     * wrapped in runOnUiThread are silently dropped.
     */
    internal var contextRef: WeakReference<Context>? = null
    /**
     * Holds the map from init, or from changeConfig, which replaces it. connectWlan copies six
     * known keys from it into the userInfo it sends with the Wi-Fi credentials.
     */
    private var baseInfo: Map<String, *>? = null
    /**
     * Holds the device last matched by scanWlan or connectWlan, or null when no cached device had
     * that deviceId.
     */
    private var currentDevice: DeviceListBean? = null
    /**
     * Kept as a Lazy object rather than only a delegate so that release can test isInitialized.
     * The first access calls init with the Context and throws if init was never called or the
     * Context is gone.
     */
    private val configServiceLazy = lazy {
        ConfigService().apply {
            init(contextRef?.get()!!)
        }
    }
    private val configService: ConfigService by configServiceLazy
    internal val discoverService: DiscoverService by lazy {
        DiscoverService()
    }
    /**
     * Accumulates devices across all discovery runs, and no method here removes entries. Being a
     * skip-list set, it keeps elements sorted and drops ones that compare equal, so DeviceListBean
     * must be comparable.
     */
    internal var deviceList = ConcurrentSkipListSet<DeviceListBean>()

    override fun bindDevice(deviceId: String, extraInfo: Map<String, Any>?, onResult: (DeviceListBean) -> Unit, onFail: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?, onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)?) {
        super.bindDevice(deviceId, extraInfo, onResult, onFail, onFinish, onCloudConfirm)
    }

    override fun unbindDevice(deviceId: String, onResult: (DeviceListBean) -> Unit, onFail: ((String) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        super.unbindDevice(deviceId, onResult, onFail, onFinish)
    }

    override fun addCommandListener(onCommand: (Map<String, Any>) -> Unit) {
    }

    override fun removeCommandListener(onCommand: (Map<String, Any>) -> Unit) {
    }

    override fun addConnStateListener(onStateChange: (ConnState) -> Unit) {
    }

    override fun removeConnStateListener(onStateChange: (ConnState) -> Unit) {
    }

    override fun addStateProvideListener(state: (List<DeviceListBean>) -> Unit) {
    }

    override fun removeStateProvideListener(state: (List<DeviceListBean>) -> Unit) {
    }

    /**
     * Evaluated on each read, and throws if no Context is available.
     */
    override val connected: Boolean
        get() = NetUtil.isWlanConnected(contextRef?.get()!!)


    override val bindDeviceCloudConfirmEnable: Boolean
        get() = false

    override val otaHandler: OtaHandler? = null

    override fun init(context: Context, configInfo: Map<String, Any>?, onInitState: ((InitState) -> Unit)?) {
        contextRef = WeakReference(context)
        // A null configInfo keeps any earlier baseInfo instead of clearing it.
        configInfo?.apply { baseInfo = this }
        logd(TAG, "init")
    }

    override fun changeConfig(configInfo: Map<String, Any>) {
        baseInfo = configInfo
    }

    override fun disconnect() {
    }

    override fun discoverDevice(onResult: (List<DeviceListBean>) -> Unit, onFinish: ((Int) -> Unit)?) {
        // startDiscover runs off the main thread, and the onFound callback is not posted back to
        // the UI thread. onResult receives only the devices from that one response, while
        // deviceList keeps them all.
        doAsync {
            discoverService.startDiscover(contextRef?.get()!!, onFound@{ resp ->
                logd(TAG, "discoverDevice resp:$resp")
                val discoverList = ArrayList<DeviceListBean>()
                try {
                    resp.payload?.apply {
                        if (this.devices != null && this.devices!!.isNotEmpty()) {
                            deviceList.addAll(resp.payload?.devices!!)
                            discoverList.addAll(resp.payload?.devices!!)
                        }
                    }
                    logd(TAG, "discoverDevice resp list:$discoverList")
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                } finally {
                    // Runs even when reading the payload throws, so onResult still fires, possibly
                    // with an empty list.
                    onResult(discoverList)
                }
            }, onFinish@{
                onFinish?.invoke(FinishStates.Finish.state)
            })
        }
    }

    override fun stopDiscoverDevice() {
        discoverService.stopDiscover()
    }

    override fun release() {
        // A configService that was never used is not created here, as that needs a live Context.
        if (configServiceLazy.isInitialized()) configService.release()
        // Because discoverService is a plain lazy delegate, this line creates a DiscoverService if
        // none existed yet, which needs no Context.
        discoverService.release()
    }

    /**
     * The list overloads leave their callbacks uncalled.
     */
    override fun bindDevice(deviceIds: List<String>, extraInfo: Map<String, Any>?, onResult: (List<DeviceListBean>) -> Unit, onFail: ((List<DeviceListBean>) -> Unit)?, onFinish: ((Int) -> Unit)?, onCloudConfirm: ((Map<String, Any>, Promise) -> Unit)?) {
    }

    override fun unbindDevice(deviceIds: List<String>, onResult: (List<DeviceListBean>) -> Unit, onFail: ((List<DeviceListBean>) -> Unit)?, onFinish: ((Int) -> Unit)?) {
    }

    override fun autoConnect(deviceId: String?) {
    }

    override fun scanWlan(deviceId: String?, extraParam: Map<String, Any>?, onResult: (List<WlanBean>) -> Unit, onFinish: ((Int) -> Unit)?) {
        logd(TAG, "scanWlan")
        //进行wifi配置时必须停止发现
        stopDiscoverDevice()
        // Only devices found by discoverDevice can be matched; any other deviceId ends with Error.
        currentDevice = deviceList.firstOrNull { it.deviceId == deviceId }
        var targetIp: InetAddress? = null
        try {
            targetIp = currentDevice?.deviceInfo?.ip?.let { InetAddress.getByName(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (deviceId == null) {
            try {
                targetIp = InetAddress.getByName(NetUtil.getWifiGateIp(contextRef?.get()!!))
            } catch (e: Exception) {
                e.printStackTrace()
                targetIp = null
            }
        }
        if (targetIp == null) {
            onFinish?.invoke(FinishStates.Error.state)
            return
        }
        // A response without wlanList ends with Finish and no onResult. A list is delivered as a
        // copy through onResult, and onFinish is not called on that path. A transport failure
        // reports Finish, not Error.
        configService.scanWlan(targetIp, onResp@{
            contextRef?.get()?.runOnUiThread {
                if (it.payload?.wlanList == null) {
                    onFinish?.invoke(FinishStates.Finish.state)
                } else {
                    val data = ArrayList<WlanBean>()
                    data.addAll(it.payload?.wlanList!!)
                    onResult(data)
                }
            }
        }, onFail = {
            contextRef?.get()?.runOnUiThread {
                onFinish?.invoke(FinishStates.Finish.state)
            }
        })
    }

    override fun connectWlan(deviceId: String?, map: Map<String, Any>, onSuccess: (DeviceListBean) -> Unit, onFail: ((Int) -> Unit)?) {
        logd(TAG, "connectWlan deviceId:$deviceId map:$map")
        // Validation: {ssid:"home"} proceeds with key and encType null. {ssid:"home",
        // encType:"WPA2"} with no key fails with Error. Values that are present but not Strings
        // throw on the cast instead of calling onFail.
        var ssid: String? = null
        var key: String? = null
        var encType: String? = null
        if (!map.containsKey("ssid")) {
            onFail?.invoke(FinishStates.Error.state)
            return
        } else {
            ssid = map["ssid"] as String
        }
        if (map.containsKey("key")) {
            key = map["key"] as String
        }
        if (map.containsKey("encType")) {
            encType = map["encType"] as String
            if (encType != "OPEN" && key == null) {
                onFail?.invoke(FinishStates.Error.state)
                return
            }
        }
        //进行wifi配置时必须停止发现
        discoverService.stopDiscover()
        // Entries are converted with toString, so a key present with a null value is sent as the
        // text "null". Keys other than these six are not sent.
        val userInfo = HashMap<String, String>()
        baseInfo?.apply {
            if (!this.isEmpty()) {
                if (this.containsKey("userId")) {
                    userInfo["userId"] = this["userId"].toString()
                }
                if (this.containsKey("token")) {
                    userInfo["token"] = this["token"].toString()
                }
                if (this.containsKey("groupId")) {
                    userInfo["groupId"] = this["groupId"].toString()
                }
                if (this.containsKey("exchange")) {
                    userInfo["exchange"] = this["exchange"].toString()
                }
                if (this.containsKey("host")) {
                    userInfo["host"] = this["host"].toString()
                }
                if (this.containsKey("locale")) {
                    userInfo["locale"] = this["locale"].toString()
                }
            }
        }
        logd(TAG, "connectWlan info:$userInfo")
        // Matched as in scanWlan.
        currentDevice = deviceList.firstOrNull { it.deviceId == deviceId }
        var targetIp: InetAddress? = null
        try {
            targetIp = currentDevice?.deviceInfo?.ip?.let { InetAddress.getByName(it) }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (deviceId == null) {
            try {
                targetIp = InetAddress.getByName(NetUtil.getWifiGateIp(contextRef?.get()!!))
            } catch (e: Exception) {
                e.printStackTrace()
                targetIp = null
            }
        }
        if (targetIp == null) {
            onFail?.invoke(FinishStates.Error.state)
            return
        }
        // On success the first device in the payload is marked WAN-reachable and willReportState.
        // It is given a default name of its type and id when it has none, for example type "plug"
        // and deviceId "42" give "plug 42".
        configService.connectWlan(ssid, key, encType, userInfo, targetIp, resp@{
            contextRef?.get()?.runOnUiThread {
                val devices: List<DeviceListBean>? = if (it.payload != null && it.payload!!.devices != null) it.payload!!.devices else null
                if (it.payload != null && devices != null && devices.size > 0) {
                    devices[0]?.apply {
                        this.networkFlags = NetFlag.addFlags(null, NetFlag.WAN.flag)
                        this.willReportState = true
                        if (this.name == null) {
                            this.name = NameBean("", "", "", "", this.type + " " + this.deviceId)
                        }
                        onSuccess(this)
                        return@runOnUiThread
                    }
                } else if (it.payload?.commands != null) {
                    //do nothing
                }
                // Reached when the payload has no devices, when the first entry is null, or when
                // only commands came back.
                onFail?.invoke(FinishStates.Error.state)
                return@runOnUiThread
            }
        }, {
            // The failure path calls onFail on whatever thread ConfigService uses, not the UI
            // thread, and only while the Context is alive.
            contextRef?.get()?.let {
                onFail?.invoke(FinishStates.Error.state)
            }
        })
    }

    override val controller: Controller? = null

    /**
     * Group operations report NotSupported at once and never call onResult.
     */
    override fun addDeviceToGroup(deviceIds: List<String>, groupId: String?, extraInfo: Map<String, Any>?, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        onFinish?.invoke(FinishStates.NotSupported.state)
    }

    override fun removeDeviceFromGroup(deviceIds: List<String>, groupId: String, extraInfo: Map<String, Any>?, onResult: ((DeviceListBean) -> Unit)?, onFinish: ((Int) -> Unit)?) {
        onFinish?.invoke(FinishStates.NotSupported.state)
    }
}
