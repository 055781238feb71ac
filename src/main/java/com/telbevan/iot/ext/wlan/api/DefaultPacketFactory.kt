/*
 * Tells the socket layer how to produce DefaultPacket instances: incoming frames are parsed from
 * the stream, each request becomes a packet with a fresh sequence, and heartbeats are fixed
 * packets with an empty JSON body.
 */
package com.telbevan.iot.ext.wlan.api

import bizsocket.tcp.Packet
import bizsocket.tcp.PacketFactory
import bizsocket.tcp.Request
import com.telbevan.iot.library.log.logd
import okio.BufferedSource
import okio.ByteString

/**
 * 描述: 自定义包工厂类
 */
class DefaultPacketFactory : PacketFactory() {


    private val TAG = "DefaultPacketFactory"

    override fun getRemotePacket(reusable: Packet?, source: BufferedSource): Packet? {
        logd(TAG, "getRemotePacket reusable:$reusable source:$source")
        return DefaultPacket.build(source)
    }

    override fun getHeartBeatPacket(reusable: Packet?): Packet {
        // Each heartbeat takes a new sequence and makes a 14-byte frame from its two-byte body.
        return DefaultPacket(0x64, ByteString.encodeUtf8("{}"), "心跳")
    }


    override fun getRequestPacket(reusable: Packet?, request: Request): Packet {
        logd(TAG, "getRequestPacket reusable:$reusable command:${request.command()} body:${request.body()}")
        return DefaultPacket(request.command(), request.body())
    }
}
