/*
 * Socket client whose only change is supplying DefaultPacketFactory, so its traffic uses the
 * DefaultPacket framing.
 */
package com.telbevan.iot.ext.wlan.api

import bizsocket.core.AbstractBizSocket
import bizsocket.core.Configuration
import bizsocket.tcp.PacketFactory

class DefaultTcpClient:AbstractBizSocket {

    constructor() : super()

    constructor(configuration: Configuration) : super(configuration)

    override fun createPacketFactory(): PacketFactory {
        return DefaultPacketFactory()
    }

}
