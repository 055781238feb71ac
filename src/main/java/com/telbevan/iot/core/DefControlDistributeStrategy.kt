/*
 * Sorts devices into a map from network-compat keys to the device beans filed under each key.
 * compatMapFromDevices works out each device's net flags, drops devices with no reachable flag,
 * and sends the rest by type to one of three handlers. All three handlers write into the same map
 * through addDeviceToCompatMap. A device is first filed under nets whose own manager is connected
 * and has a controller. When that covers none or only some of its flags, compat routing is allowed
 * and a mesh gateway is online, it is also filed under keys for nets reachable only through their
 * compat net. All connection, controller and device-list state is read from the IotManagerImpl
 * passed in.
 */
package com.telbevan.iot.core

import com.telbevan.iot.api.ControlDistributeStrategy
import com.telbevan.iot.api.DeviceType
import com.telbevan.iot.api.NetFlag
import com.telbevan.iot.api.bean.DeviceListBean
import com.telbevan.iot.library.log.logd

/**
 *@brief 默认的控制设备分发策略实现
 *@detail 接收设备列表
 *@receiver [iotManagerImpl] IotManagerImpl引用
 */
class DefControlDistributeStrategy constructor(val iotManagerImpl: IotManagerImpl) :
    ControlDistributeStrategy {
    private val TAG = "DefCtlStrategy"
    /**
     * Handler outcome: CONTINUE when a handler stops after the origin-net stage or a gate check,
     * RETURN when it reaches the compat-net stage, and RETURN from otherDeviceHandle whenever no
     * origin net was connected.
     */
    enum class ReturnScope{
        CONTINUE,
        RETURN
    }

    override fun compatMapFromDevices(
        devices: List<DeviceListBean>,
        useCompatNet: Boolean
    ): Map<IotManagerImpl.NetCompat, List<DeviceListBean>> {
        val compatMap = mutableMapOf<IotManagerImpl.NetCompat, ArrayList<DeviceListBean>>()
        // An empty input returns the empty map at once.
        if(devices.isEmpty()){
            return compatMap
        }
        devices.forEach {
            val netFlagList = getNetFlagList(it)
            logd(TAG, "getCompatMap netFlagList ${netFlagList}")
            // A device with no flag reachable directly, or through a connected compat net with a
            // controller, gets no key at all.
            if(!canNetFlagListUse(netFlagList)){
                return@forEach
            }
            // This filter keeps the order of netFlagList, so for non-ALL_DEVICE beans the list
            // stays highest-priority first.
            var connectedNetList = filterConnectedOriginNetFlags(netFlagList)
            val ret = when(it.type){
                DeviceType.ALL_DEVICE.name -> allDeviceHandle(compatMap, connectedNetList, netFlagList, it, useCompatNet)
                DeviceType.GROUP.name -> groupDeviceHandle(compatMap, connectedNetList, netFlagList, it, useCompatNet)
                else ->  otherDeviceHandle(compatMap, connectedNetList, netFlagList, it, useCompatNet)
            }
            if(ret == ReturnScope.RETURN){
                return@forEach
            }
        }
        logd(TAG, "getCompatMap map:${compatMap}")
        return compatMap
    }

    private fun allDeviceHandle(compatMap : MutableMap<IotManagerImpl.NetCompat, ArrayList<DeviceListBean>>, connectedOriginNetList: List<NetFlag>, netFlagList: List<NetFlag>,
                                device: DeviceListBean, useCompatNet: Boolean):ReturnScope{
        logd(TAG, "allDeviceHandle connectedOriginNetList:${connectedOriginNetList}")
        // Each connected origin net gets its own key, so an all-device can appear under several
        // nets.
        connectedOriginNetList.forEach {
            val key = IotManagerImpl.NetCompat(
                it.net,
                originNetConnected = iotManagerImpl.getManager(it.net)?.connected ?: false,
                compatNetConnected = iotManagerImpl.getManager(it.compatNet)?.connected?: false, useCompat = false)
            addDeviceToCompatMap(compatMap, key, device)
        }
        // Every flag is directly reachable, so nothing is left for compat routing.
        if(connectedOriginNetList.size == netFlagList.size){
            return ReturnScope.CONTINUE
        }
        // Compat routing needs both the caller's flag and an online mesh gateway.
        if(!useCompatNet || !iotManagerImpl.hasMeshGateOnline()){
            return ReturnScope.CONTINUE
        }
        // The candidates are the manager's single devices; ALL_DEVICE, GROUP and SCENE entries are
        // excluded.
        val normalDevices = iotManagerImpl.deviceList.filter {
            it.type != DeviceType.ALL_DEVICE.name && it.type != DeviceType.GROUP.name && it.type != DeviceType.SCENE.name
        }
        if(normalDevices.isNullOrEmpty()){
            return ReturnScope.CONTINUE
        }

        // Example: flags [A, B] with only A origin-connected leave [B]. B is kept only if its own
        // manager is down, its compat manager is up and a controller exists.
        val lastNetFlags = netFlagList.toMutableList().apply {
            removeAll(connectedOriginNetList)
        }
        val connectedCompatNetList = filterConnectedCompatNetFlags(lastNetFlags)
        connectedCompatNetList.forEach{ netFlag ->
            val compatDevices = normalDevices.filter { bean ->
                NetFlag.isNetSp(bean.networkFlags, netFlag)
            }
            // The bean added is the all-device itself, and duplicates are skipped. So each compat
            // net gets one key holding it, provided at least one single device supports that net.
            compatDevices.forEach {
                val key = IotManagerImpl.NetCompat(netFlag.net, netFlag.compatNet, false, compatNetConnected = true, true)
                addDeviceToCompatMap(compatMap, key, device)
            }
        }
        return ReturnScope.RETURN
    }

    private fun groupDeviceHandle(compatMap : MutableMap<IotManagerImpl.NetCompat, ArrayList<DeviceListBean>>, connectedOriginNetList: List<NetFlag>, netFlagList: List<NetFlag>,
                                  device: DeviceListBean, useCompatNet: Boolean):ReturnScope{
        connectedOriginNetList.forEach {
            val key = IotManagerImpl.NetCompat(
                it.net,
                originNetConnected = iotManagerImpl.getManager(it.net)?.connected ?: false,
                compatNetConnected = iotManagerImpl.getManager(it.compatNet)?.connected?: false, useCompat = false)
            addDeviceToCompatMap(compatMap, key, device)
        }
        if(connectedOriginNetList.size == netFlagList.size){
            return ReturnScope.CONTINUE
        }
        if(!useCompatNet || !iotManagerImpl.hasMeshGateOnline()){
            return ReturnScope.CONTINUE
        }
        // Unlike allDeviceHandle, the compat candidates are the group's own members, so a compat
        // key appears only for nets that some member supports.
        val list = device.subList
        if(list == null || list.isEmpty()){
            return ReturnScope.CONTINUE
        }
        val lastNetFlags = netFlagList.toMutableList().apply {
            removeAll(connectedOriginNetList)
        }
        val connectedCompatNetList = filterConnectedCompatNetFlags(lastNetFlags)
        connectedCompatNetList.forEach{ netFlag ->
            val compatDevices = list.filter { bean ->
                NetFlag.isNetSp(bean.networkFlags, netFlag)
            }
            compatDevices.forEach {
                val key = IotManagerImpl.NetCompat(netFlag.net, netFlag.compatNet, false, compatNetConnected = true, true)
                addDeviceToCompatMap(compatMap, key, device)
            }
        }
        return ReturnScope.RETURN
    }

    private fun otherDeviceHandle(compatMap : MutableMap<IotManagerImpl.NetCompat, ArrayList<DeviceListBean>>, connectedOriginNetList: List<NetFlag>, netFlagList: List<NetFlag>,
                                  device: DeviceListBean, useCompatNet: Boolean):ReturnScope{
        logd(TAG, "getCompatMap connectedNetList :${connectedOriginNetList}")
        // Only the first connected origin flag is used. Since netFlagList is sorted by descending
        // priority, this is the highest-priority directly reachable net, and the device gets
        // exactly one key.
        if(connectedOriginNetList.isNotEmpty()){
            val key = IotManagerImpl.NetCompat(
                connectedOriginNetList[0].net,
                originNetConnected = iotManagerImpl.getManager(connectedOriginNetList[0].net)?.connected ?: false,
                compatNetConnected = iotManagerImpl.getManager(connectedOriginNetList[0].compatNet)?.connected?: false, useCompat = false)
            addDeviceToCompatMap(compatMap, key, device)
            return ReturnScope.CONTINUE
        }
        val hasMeshGateOnline = iotManagerImpl.hasMeshGateOnline()
        logd(TAG, "getCompatMap hasMeshGateOnline:${hasMeshGateOnline}")
        if(useCompatNet && hasMeshGateOnline){
            // This is the same test as filterConnectedCompatNetFlags. Again only the first match
            // becomes a key, and no match leaves the device out of the map.
            val connectedCompatNetList = mutableListOf<NetFlag>().apply {
                netFlagList.forEach { net ->
                    if (!(iotManagerImpl.getManager(net)?.connected ?: false) && (iotManagerImpl.getManager(net.compatNet)?.connected ?: false) && iotManagerImpl.getController(net) != null) {
                        add(net)
                    }
                }
            }
            if(connectedCompatNetList.isNotEmpty()){
                val key = IotManagerImpl.NetCompat(connectedCompatNetList[0].net, connectedCompatNetList[0].compatNet, false, compatNetConnected = true, true)
                addDeviceToCompatMap(compatMap, key, device)
            }
        }
        return ReturnScope.RETURN
    }

    /**
     * Returns true when at least one flag is reachable by either route; it gates every handler.
     */
    private fun canNetFlagListUse(netFlagList : List<NetFlag>):Boolean{
        val list = filterConnectedNetFlags(netFlagList)
        return list.isNotEmpty()
    }

    private fun filterConnectedNetFlags(netFlagList : List<NetFlag>): List<NetFlag>{
        return netFlagList.filter { netFlag ->
            val originManager = iotManagerImpl.getManager(netFlag)
            // Elvis binds tighter than || and &&, so this reads (origin connected) or (compat
            // connected and a controller exists). A missing manager counts as disconnected, and
            // the origin branch needs no controller.
            val connected = (originManager?.connected ?: false || (iotManagerImpl.getManager(netFlag.compatNet)?.connected ?: false && iotManagerImpl.getController(netFlag) != null))
            connected
        }
    }

    private fun filterConnectedOriginNetFlags(netFlagList : List<NetFlag>): List<NetFlag>{
        return netFlagList.filter {
            // The flag needs both a connected manager and a controller.
            iotManagerImpl.getManager(it)?.connected ?: false && iotManagerImpl.getController(it) != null
        }
    }

    private fun filterConnectedCompatNetFlags(netFlagList : List<NetFlag>): List<NetFlag>{
        return netFlagList.filter { netFlag ->
            val originManager = iotManagerImpl.getManager(netFlag)
            val compatManager = iotManagerImpl.getManager(netFlag.compatNet)
            // Comparing with true makes a null manager count as disconnected. Because the origin
            // must be down, no flag passes both this filter and the origin filter.
            val connected = (originManager?.connected != true && compatManager?.connected == true && iotManagerImpl.getController(netFlag) != null)
            connected
        }
    }

    private fun getNetFlagList(device: DeviceListBean) : List<NetFlag>{
        // ALL_DEVICE takes every enum value in declaration order, with NONE included and no
        // sorting.
        return if(device.type == DeviceType.ALL_DEVICE.name){
            NetFlag.values().toList()
        }else{
            // Other beans need non-null networkFlags, or !! throws. The comparator f2 minus f1
            // sorts by descending priority: for example, priorities 1 and 3 put the priority-3
            // flag first.
            NetFlag.toFlagList(device.networkFlags!!).filter { netFlag ->
                netFlag != NetFlag.NONE
            }.sortedWith { f1, f2 ->
                NetFlag.priorityOf(f2) - NetFlag.priorityOf(f1)
            }
        }
    }

    /**
     *@param [netCompat] key由device's net flag、originManager是否已连接、compatManager是否已连接组成，若为null则不做任何操作
     *@param [device] 要添加的设备
     */
    private fun addDeviceToCompatMap(compatMap : MutableMap<IotManagerImpl.NetCompat, ArrayList<DeviceListBean>>, netCompat: IotManagerImpl.NetCompat? = null, device: DeviceListBean){
            // A null key adds nothing. Keys that compare equal share one list, and a device
            // already in that list, by equals, is not added again.
            netCompat?.let {
                logd(TAG, "getCompatMap key:${netCompat}")
                if(compatMap.containsKey(netCompat)){
                    if(compatMap[netCompat]?.contains(device) == false){
                        compatMap[netCompat]?.add(device)
                    }
                }else{
                    compatMap[netCompat] = arrayListOf(device)
                }
            }
    }
}
