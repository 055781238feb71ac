/*
 * Defines the wire format for socket packets: a 12-byte header of three big-endian ints (total
 * length, command, sequence) followed by the text body. Outgoing packets take a sequence from a
 * shared counter and are serialized by toBytes, while build parses incoming frames from a stream,
 * so replies can be matched to requests through the sequence exposed as the packet ID.
 */
package com.telbevan.iot.ext.wlan.api

import bizsocket.tcp.Packet
import com.telbevan.iot.library.log.logd
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import okio.BufferedSource
import okio.ByteString
import okio.Okio

/**
 * 描述: 自定义数据传输格式
 */
class DefaultPacket() : Packet() {


    private val TAG = "DefaultPacket"
    /**
     * Set only when parsing in build; outgoing packets keep 0 here, and it feeds only toString.
     */
    private var length: Int = 0

    private var seq: Int = 0
    private var contentStr: String = ""

    constructor(cmd: Int, requestBody: ByteString) : this() {
        this.contentStr = requestBody.utf8()
        setCommand(cmd)
        seq = nextSeq()
    }

    constructor(cmd: Int, requestBody: ByteString,description:String) : this() {
        this.contentStr = requestBody.utf8()
        setCommand(cmd)
        seq = nextSeq()
        setDescription(description)
    }

    constructor(cmd: Int, seq: Int, content: String) : this() {
        setCommand(cmd)
        this.seq = seq
        this.contentStr = content
    }

    /**
     * Synchronized on the companion so concurrent packets never get the same number; values run
     * from 1 up to Integer.MAX_VALUE - 1, after which the counter resets to 1.
     */
    private fun nextSeq(): Int {
        // 保证sequence永远不会溢出
        synchronized(Companion) {
            currentSeq++
            if (currentSeq == Integer.MAX_VALUE) {
                currentSeq = 1
            }
            return currentSeq
        }
    }

    override fun getContent(): String {
        return contentStr
    }

    override fun toBytes(): ByteArray {
        val stream = ByteArrayOutputStream()
        val sink = Okio.buffer(Okio.sink(stream))
        try {
            // Length counts the header too, so a body "{}" of 2 UTF-8 bytes gives a length of 14.
            val byteString = ByteString.encodeUtf8(contentStr)
            // 包总长度
            sink.writeInt(byteString.size() + 12)
            // 发送Command
            sink.writeInt(getCommand())
            // 发送包的sequence
            sink.writeInt(seq)
            // 发送数据主体
            sink.write(byteString)
            sink.flush()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        logd(TAG, "toBytes contentStr:$contentStr")

        return stream.toByteArray()
    }

    override fun getPacketID(): String {
        return seq.toString()
    }

    /**
     * A non-numeric ID is only logged, and seq keeps its old value.
     */
    override fun setPacketID(packetID: String) {
        try {
            this.seq = Integer.parseInt(packetID)
        } catch (e: NumberFormatException) {
            logd(TAG, "setPacketID error:${e.printStackTrace()}")
        }

    }

    override fun toString(): String {
        return ("Packet:{" +
                "length=" + length +
                ", cmd=" + getCommand() +
                ", seq=" + seq +
                ", content='" + content + '\'' +
                "}")
    }

    companion object {

        // 全局递增的包序号
        @Volatile
        private var currentSeq = 0

        fun build(reader: BufferedSource): DefaultPacket? {
            val packet = DefaultPacket()
            try {
                // 包总长度
                packet.length = reader.readInt()
                // 长度小于包头长度视为无效包
                if (packet.length < 12) {
                    // Returns before reading command or body, so the caller gets no packet for
                    // this frame.
                    return null
                }
                // 包Command
                packet.setCommand(reader.readInt())
                // 包的全局sequence，用于对应请求包
                packet.seq = reader.readInt()
                // Reads exactly length - 12 bytes and decodes them with the platform default
                // charset.
                packet.contentStr = reader.readString((packet.length - 12).toLong(), Charset.defaultCharset())

            } catch (e: Exception) {
                return null
            }

            logd("DefaultPacket", "build: $packet")

            return packet
        }
    }

}
