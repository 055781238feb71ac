/*
 * Finds devices on the local WLAN by broadcasting a JSON DISCOVER request over UDP and listening
 * on the same port for JSON replies. startDiscover binds the receive socket and hands a
 * ReceiveTask to a single-thread executor, then an Rx timer sends six broadcasts five seconds
 * apart. Each parsed reply goes to the resp callback. The isDiscovering flag is shared by the
 * timer, the sender and the receive loop, and stopDiscover clears it and closes both sockets on
 * timeout, on error or when called from outside.
 */
package com.telbevan.iot.ext.wlan

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.telbevan.iot.api.bean.InputBean
import com.telbevan.iot.api.bean.InputListBean
import com.telbevan.iot.api.bean.OutputBean
import com.telbevan.iot.ext.wlan.config.Const
import com.telbevan.iot.ext.wlan.util.NetUtil
import com.telbevan.iot.library.log.logd
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.nio.charset.Charset
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 局域内发现设备服务
 */
class DiscoverService : Releasable {
    private val TAG = "DiscoverService"

    private var context: Context? = null
    private var mSocket: DatagramSocket? = null
    private var mRecvSocket: DatagramSocket? = null
    private var mRecvFuture: Future<*>? = null
    private var disposable: io.reactivex.disposables.Disposable? = null

    private val executorService: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    private var isDiscovering = AtomicBoolean(false)

    private var respMethod: ((OutputBean) -> Unit)? = null

    fun startDiscover(
        context: Context,
        resp: (OutputBean) -> Unit,
        onFinish: ((String) -> Unit)? = null,
    ) {
        this.context = context
        // context is stored before this guard, so a repeated call while running swaps the context
        // but keeps the first resp and onFinish.
        if (isDiscovering.get()) return
        respMethod = resp
        isDiscovering.set(true)
        // Receiving starts first; after a 1 s delay the interval emits at 0, 5, 10, 15, 20 and 25
        // s, and take(6) completes after the sixth send, about 26 s in, which reports timeout.
        disposable = Observable.just(0L).doOnNext { doReceive() }
            .delay(1, TimeUnit.SECONDS)
            .flatMap {
                Observable.interval(0, 5, TimeUnit.SECONDS)
            }.take(6).subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
            .subscribe(
            {
                //发送
                doSend(context)
            },
            {
                logd(TAG, "error doReceive or doSend error:${it.message}")
                it.printStackTrace()
                onFinish?.invoke("error")
                stopDiscover()
            },
            {
                logd(TAG, "end doReceive and doSend")
                onFinish?.invoke("timeout")
                stopDiscover()
            })

    }

    fun stopDiscover() {
        stopSend()
        stopReceive()
    }

    private fun stopSend() {
        logd(TAG, "stopSend")
        mSocket?.close()
        mSocket = null
        isDiscovering.set(false)
        // Both stop methods dispose the chain, and the isDisposed check makes the second call do
        // nothing.
        if (disposable?.isDisposed != true) {
            disposable?.dispose()
        }
    }

    private fun stopReceive() {
        logd(TAG, "stopReceive")
        // Closing the socket makes a receive call blocked in ReceiveTask throw, so the loop stops
        // waiting for a packet.
        mRecvSocket?.close()
        mRecvSocket = null
        isDiscovering.set(false)

        // cancel(true) interrupts the executor thread running ReceiveTask.
        if (mRecvFuture?.isCancelled == false || mRecvFuture?.isDone == false) {
            mRecvFuture?.cancel(true)
        }
        if (disposable?.isDisposed != true) {
            disposable?.dispose()
        }
    }

    private fun doSend(context: Context) {
        logd(TAG, "doSend thread:${Thread.currentThread().name}")
        // A tick that arrives after stopDiscover sends nothing.
        if (!isDiscovering.get()) return
        initSocket()
        val address = NetUtil.getWlanBroadcastAddress(context)
        logd(TAG, "doSend address:${address?.hostAddress}")
        val msg = InputBean()
        val list = InputListBean()
        list.intent = "DISCOVER"
        msg.requestId = UUID.randomUUID().toString()
        msg.inputs = listOf(list)
        val msgStr = Gson().toJson(msg)
        logd(TAG, "doSend msg:$msgStr")
        val buffer = msgStr.toByteArray()
        // The request goes to the WLAN broadcast address on DISCOVER_PORT, the same port
        // initRecvSocket binds, so this host can receive its own request.
        val packet = DatagramPacket(buffer, msgStr.length, address, Const.DISCOVER_PORT);
        mSocket?.send(packet)
    }

    private fun doReceive() {
        logd(TAG, "doReceive thread:${Thread.currentThread().name}")
        initRecvSocket()
        mRecvFuture = executorService.submit(mRecvTask)
    }

    private fun initSocket() {
        // An open socket is reused across the six ticks. A new unbound socket takes an ephemeral
        // port on its first send, and broadcast must be enabled before it can send to a broadcast
        // address.
        if (mSocket != null && mSocket?.isClosed != true) return
        mSocket = DatagramSocket(null)
        mSocket?.broadcast = true
    }

    private fun initRecvSocket() {
        if (mRecvSocket != null && mRecvSocket?.isClosed != true) return
        mRecvSocket = DatagramSocket(null)
        // reuseAddress must be set before bind to apply, letting this socket bind the port while
        // another socket holds it.
        mRecvSocket?.reuseAddress = true
        mRecvSocket?.bind(InetSocketAddress(Const.DISCOVER_PORT))
    }

    /**
     * The field is typed as Runnable, so submit runs run() rather than call(), and lazy keeps one
     * task instance per service.
     */
    private val mRecvTask: Runnable by lazy {
        ReceiveTask()
    }

    inner class ReceiveTask : Runnable, Callable<String> {

        /**
         * Datagrams longer than 4096 bytes are cut to this size.
         */
        private val buff = ByteArray(4096)

        private val recvPacket = DatagramPacket(buff, buff.size)
        private var msg: String? = null

        override fun run() {
            while (true) {
                if (!isDiscovering.get()) break
                Thread.sleep(1)
                // With no open socket, the loop idles in 1 ms sleeps until the flag is cleared.
                if (mRecvSocket?.isClosed != false) continue
                mRecvSocket?.receive(recvPacket)
                if (recvPacket.length <= 0) continue
                // The flag is checked again after the blocking receive, so a packet that arrives
                // after stop is dropped.
                if (!isDiscovering.get()) break
                // This skips the device's own broadcast, which also arrives on the bound port.
                if (recvPacket.address == NetUtil.getWlanAddress(context!!)) continue
                msg = String(recvPacket.data, 0, recvPacket.length, Charset.defaultCharset())
                logd(TAG, "ReceiveTask msg:$msg address:${recvPacket.address}")
                // Only text that starts with { or contains devices is parsed. Text that is not
                // valid JSON is dropped silently, and resp runs on the executor thread.
                if (msg != null && (msg!!.startsWith("{") || msg!!.contains("devices"))) {
                    try {
                        val respBean = Gson().fromJson(msg, OutputBean::class.java)
                        logd(TAG, "ReceiveTask respBean:$respBean")
                        respMethod?.invoke(respBean)
                    } catch (e: JsonSyntaxException) {

                    }


                }
            }
        }

        override fun call(): String {
            return true.toString()
        }
    }

    /**
     * Releasing the service stops discovery.
     */
    override fun release() {
        stopDiscover()
    }

}
