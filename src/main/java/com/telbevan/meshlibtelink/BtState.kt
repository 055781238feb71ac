/*
 * Reports Bluetooth adapter state changes: constructing BtState registers a receiver for
 * ACTION_STATE_CHANGED, and each broadcast passes the new state to onStateChange. The context and
 * BtState are held weakly, and release() unregisters and drops the context.
 */
package com.telbevan.meshlibtelink

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import java.lang.ref.WeakReference

class BtState(context: Context) {
    private val TAG: String = "BtState"
    private var isRegistered = false
    private var receiver: BtBroadcastReceiver? = null
    private var ref: WeakReference<Context> = WeakReference(context)
    var onStateChange: ((state: Int) -> Unit)? = null

    init {
        registerReceiver()
    }

    class BtBroadcastReceiver(btState: BtState) : BroadcastReceiver() {
        private val TAG = "BtBroadcastReceiver"
        /**
         * Held weakly so the receiver kept by the platform does not keep its BtState alive.
         */
        private val btStateRef: WeakReference<BtState> = WeakReference(btState)
        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                btStateRef.get()?.onStateChange?.invoke(state)
            }
        }
    }

    private fun registerReceiver() {
        // Prevents a second registration of the same kind of receiver.
        if (this.isRegistered) {
            return
        }
        this.isRegistered = true
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        this.receiver = BtBroadcastReceiver(this)
        ref.get()?.registerReceiver(this.receiver, filter)
    }

    fun release() {
        this.unregisterReceiver()
        ref.clear()
    }

    private fun unregisterReceiver() {
        if (this.isRegistered && this.receiver != null) {
            ref.get()?.unregisterReceiver(this.receiver)
        }
        // Reset even if the context is gone, so repeated release() calls do nothing.
        this.isRegistered = false
        this.receiver = null
    }
}
