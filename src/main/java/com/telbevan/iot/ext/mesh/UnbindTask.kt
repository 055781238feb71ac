/*
 * For any finish code, posts UnbindResultTask(this) to the UI thread through the context the
 * manager holds. Nothing is posted once that context has been collected.
 */
package com.telbevan.iot.ext.mesh

import com.telbevan.iot.api.bean.DeviceListBean

import org.jetbrains.anko.runOnUiThread

internal class UnbindTask(
        private val manager: MeshManager,
        val onResult: ((Any?) -> Unit)?,
        val list: List<DeviceListBean>
) : (Int) -> Unit {
    override fun invoke(code: Int) {
        manager.contextRef.get()?.runOnUiThread(UnbindResultTask(this))
    }
}
