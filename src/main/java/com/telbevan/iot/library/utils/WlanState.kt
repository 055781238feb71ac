/*
 * Listens for Wi-Fi broadcasts and passes each network-state change to the onStateChange callback.
 * The constructor registers a receiver at once, so the callback and skipFirstState should be set
 * right after construction, and release() unregisters it. NetReceiver reaches this object through
 * a weak reference and shares the skipFirstState and isFirstReceived flags with it.
 */
package com.telbevan.iot.library.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.util.Log

import java.lang.ref.WeakReference

internal class WlanState(context: Context) {
    private val TAG = "NetState"
    private var isRegistered = false
    /**
     * A weak reference, so this object does not keep the context alive; if the context has been
     * collected, registering and unregistering do nothing.
     */
    private var ref = WeakReference<Context>(context)
    private var netReceiver: BroadcastReceiver? = null
    var onStateChange: ((i: NetworkInfo?) -> Unit)? = null
    var skipFirstState = false

    init {
        registerReceiver()
    }

    fun release() {
        unregisterReceiver()
    }

    private fun registerReceiver() {
        // Guard so a repeated call cannot register a second receiver.
        if (isRegistered) return
        isRegistered = true
        val filter = IntentFilter()
        filter.addAction("android.net.wifi.STATE_CHANGE")
        filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
        netReceiver = NetReceiver(this)
        ref.get()?.registerReceiver(netReceiver, filter)
    }

    private fun unregisterReceiver() {
        Log.d(TAG, "unregisterReceiver")
        if (!isRegistered) return
        ref.get()?.unregisterReceiver(netReceiver)
        ref.clear()
        isRegistered = false
        isFirstReceived = false
    }


    /**
     * Set once any state has arrived; with skipFirstState, it decides whether a state is dropped.
     */
    private var isFirstReceived = false

    class NetReceiver(netState: WlanState) : BroadcastReceiver() {
        /**
         * A weak reference, so the registered receiver does not keep WlanState alive; once it is
         * collected, each lookup yields null and nothing is delivered.
         */
        private val ref = WeakReference<WlanState?>(netState)
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if ("android.net.wifi.STATE_CHANGE" == action) {
                val info = intent.getParcelableExtra<NetworkInfo>("networkInfo")
                if (info != null) {
                    val state = info.state
                    val isConnected = state == NetworkInfo.State.CONNECTED
                    // When skipping is enabled, the first state delivered after registering is swallowed
                    if (ref.get()?.skipFirstState == true && ref.get()?.isFirstReceived != true) {
                        ref.get()?.isFirstReceived = true
                        return
                    }
                    ref.get()?.onStateChange?.invoke(info)
                    // Example: with skipFirstState true, the first CONNECTED broadcast is dropped
                    // and the second is delivered.
                    ref.get()?.isFirstReceived = true
                }

            }
        }

    }

}
