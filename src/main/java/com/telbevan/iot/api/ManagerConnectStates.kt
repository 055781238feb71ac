package com.telbevan.iot.api

/**
 * Connection facts of the managers, asked per net.
 */
interface ManagerConnectStates {
    /**
     * True when the manager of netFlag is connected.
     */
    fun isNetConnected(netFlag: NetFlag): Boolean

    /**
     * True when the net is connected and has a controller to send commands through.
     */
    fun canNetUse(netFlag: NetFlag): Boolean
}
