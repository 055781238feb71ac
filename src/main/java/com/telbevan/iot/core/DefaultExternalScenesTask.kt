/*
 * Background task body run with an Anko async context: it blocks its worker thread for two
 * seconds, then switches to the UI thread and hands the captured device list to every listener in
 * impl.onSyncList.
 */
package com.telbevan.iot.core

import android.content.Context
import com.telbevan.iot.api.bean.DeviceListBean
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.runOnUiThread

private class DefaultExternalScenesTask(
    val impl: IotManagerImpl,
    val deviceList: ArrayList<DeviceListBean>,
) : (AnkoAsyncContext<IotManagerImpl>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<IotManagerImpl>) {
        //延时一下
        Thread.sleep(2000)
        // If get() returns null, the UI hop is skipped and no listener is notified.
        impl.contextRef.get()?.runOnUiThread {
            //在主线程通知同步监听
            impl.onSyncList.forEach {
                it.invoke(deviceList)
            }
        }
    }
}
