/*
 * Declares remote-control operations that assign groups to a remote or create groups on it,
 * reporting through optional callbacks.
 */
package com.telbevan.iot.api

import com.telbevan.iot.api.bean.DeviceListBean

interface RemoteControllerManager {
    fun addGroupListToRemote(remoteId: String, groupIdIntList: List<Int>, onFinish : ((Int) -> Unit)? = null)
    fun createGroupToRemote(remoteId: String, groupNum: Int, onResult : ((DeviceListBean) -> Unit)? = null, onFinish : ((Int) -> Unit)? = null)
}
