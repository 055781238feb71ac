/*
 * Listens for connectivity-change broadcasts and passes the active network's info, which may be
 * null, to onStateChange. The receiver is registered in the constructor, and release must be
 * called to unregister it. release also clears the context reference, and nothing registers the
 * receiver again afterwards. NetReceiver holds NetState only weakly, so a registered receiver does
 * not keep the NetState alive.
 */
package com.telbevan.iot.library.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log

import java.lang.ref.WeakReference

class NetState(context: Context) {
    private val TAG = "NetState"
    var onStateChange: ((NetworkInfo?) -> Unit)? = null
    private var ref: WeakReference<Context> = WeakReference(context)
    private var isRegistered: Boolean = false
    private var netReceiver: BroadcastReceiver? = null
    /**
     * Becomes true once any broadcast has arrived. skipFirstState uses it to tell the first
     * broadcast apart.
     */
    private var isFirstReceived: Boolean = false

    init {
        registerReceiver()
    }

    /**
     * 接受网络广播启动时是否跳过首次的状态广播
     */
    var skipFirstState: Boolean = false

    fun release() {
        unregisterReceiver()
    }

    private fun registerReceiver() {
        // Guards against registering twice, which would deliver each broadcast twice.
        if (isRegistered) return
        isRegistered = true
        //声明意图过滤器，添加网络连接变化的动作类型
        val intent = IntentFilter().apply {
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
        //广播接收器的初始化
        netReceiver = NetReceiver(this)
        ref.get()?.registerReceiver(netReceiver, intent)
    }

    private fun unregisterReceiver() {
        Log.d(TAG, "unregisterReceiver")
        if (!isRegistered) return
        // Unregisters only when the context is still reachable. The flags below are reset in
        // either case.
        ref.get()?.unregisterReceiver(netReceiver)
        ref.clear()
        isRegistered = false
        // Reset so the next first broadcast would be skipped again when skipFirstState is set.
        isFirstReceived = false

    }


    class NetReceiver(netState: NetState) : BroadcastReceiver() {
        private val ref = WeakReference(netState)
        override fun onReceive(context: Context, intent: Intent) {

            //得到系统服务里面的连接管理类
            val connectivityManager = context
                    .getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
            //调用连接管理类中的getActiveNetworkInfo方法得到活动的正在连接的网络的详细情况
            val aNetInfo = connectivityManager.activeNetworkInfo
            ref.get()?.let {
                when {
                    // With skipFirstState set, broadcast 1 finds isFirstReceived false, so it
                    // skips the callback and sets the flag. Broadcast 2 and every later one are
                    // passed on.
                    it.skipFirstState -> {
                        //跳过第一次的状态广播
                        if (it.isFirstReceived) //如果已经收到过一次状态广播了，直接回调对应状态
                            it.onStateChange?.invoke(aNetInfo)
                        //标记已收到过首次状态广播
                        ref.get()?.isFirstReceived = true
                    }
                    else -> it.onStateChange?.invoke(aNetInfo)
                }
            }
            // Sets the flag in both branches. Turning skipFirstState on after a broadcast has
            // arrived therefore skips nothing.
            ref.get()?.isFirstReceived = true
        }
    }
}
