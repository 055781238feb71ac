/*
 * Sends WLAN credentials and any account fields found in the controller's base info to one mesh
 * device, then collects that device's reply, which arrives in several packets. run() puts a length
 * byte before every string, splits the bytes into numbered packets of up to 10 bytes and sends
 * each one with op 240. onMessage() stores reply packets from that device by index until the
 * announced count is reached. handleComplete() then joins them and either maps the status byte to
 * a failure or parses the MAC, software version and hardware model. onComplete() acknowledges with
 * a ConnectWlanAckTask and allows one extra round when fields are missing.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.ext.mesh.AddOns
import com.telbevan.iot.ext.mesh.api.DeviceInfoCallback
import com.telbevan.iot.ext.mesh.runTask
import com.telbevan.iot.library.log.logd
import java.util.Locale
import kotlin.math.ceil

class ConnectWlanTask(
    val map: Map<String, Any>,
    var onSuccess: ((DeviceInfoCallback) -> Unit)? = null,
    var onFail: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = 40 * 1000L
) :
    NCommonTask(timeoutMillis) {
    private val TAG = "ConnectWlanTask"
    private var deviceId: Int = 0
    private var infoCallback: DeviceInfoCallback? = null
    /**
     * Reply payloads keyed by packet index: packet 1 holds 7 bytes and later packets hold 8,
     * matching the layout used when sending.
     */
    private var receiveData = hashMapOf<Int, IntArray>()
    /**
     * Counts completion rounds; the base onComplete is reached only once this hits 2.
     */
    private var retryCount = 0
    /**
     * Expected number of reply packets, read from data[2] of reply packet 1; handleComplete
     * declares a local with the same name that hides it.
     */
    private var count = 0
    override fun getRespOps(): Int = 244

    override fun onComplete(obj: Any?) {
        if (!finished) {
            retryCount++
            infoCallback?.let { device ->
                val retry = retryCount < 2 && (device.wifiHwModel == null || device.wifiMac == null || device.wifiSwVersion == null)
                val task = ConnectWlanAckTask(deviceId, retry)
                task.withMeshController(meshController)
                runTask(task)
                // With no retry left, onSuccess and onFail(Finish) both fire and are cleared, so a
                // later round cannot report again.
                if (!retry) {
                    onSuccess?.invoke(device)
                    onSuccess = null
                    onFail?.invoke(FinishStates.Finish.state)
                    onFail = null
                }
            } ?: apply {
                // Reached when no info was parsed; the failure branches in handleComplete clear
                // onFail first, so Timeout is reported only when no other state was.
                onFail?.invoke(FinishStates.Timeout.state)
                onFail = null
            }
        }
        // Cleared on every call so a retry round collects its packets into an empty map.
        infoCallback = null
        receiveData.clear()
        if (retryCount >= 2) {
            super.onComplete(obj)
        }

    }

    override fun run() {
        logd(TAG, "run map:$map")
        deviceId = map["deviceIdInt"] as Int
        // A missing or empty ssid fails at once with Error and marks the task finished without
        // sending anything.
        if (!map.containsKey("ssid") || (map["ssid"] as String).isEmpty()) {
            onFail?.invoke(FinishStates.Error.state)
            finished = true
            return
        }
        val keyDescriptorList = mutableListOf<String>()
        keyDescriptorList.add(map["ssid"] as String)
        // The key always takes a slot, as an empty string if absent, so ssid and key are always
        // the first two fields.
        if (map.containsKey("key")) {
            keyDescriptorList.add(map["key"] as String)
        } else {
            keyDescriptorList.add("")
        }
        meshController.baseInfo?.let {
            if (it.containsKey("userId")) {
                keyDescriptorList.add(it["userId"] as String)
            }
            if (it.containsKey("token")) {
                keyDescriptorList.add(it["token"] as String)
            }
            if (it.containsKey("groupId")) {
                keyDescriptorList.add(it["groupId"] as String)
            }
            if (it.containsKey("host")) {
                keyDescriptorList.add(it["host"] as String)
            }
            if (it.containsKey("locale")) {
                keyDescriptorList.add(it["locale"] as String)
            }
        }

        logd(TAG, "run keyDescriptorList:${keyDescriptorList.toTypedArray().contentToString()}")
        // Each entry is encoded as a length byte followed by its UTF-8 bytes
        val allData = mutableListOf<Byte>()
        keyDescriptorList.forEach { data ->
            if (data.toByteArray().isNotEmpty()) {
                // The length fits in one byte; an empty string becomes a lone 0 byte with no data
                // after it.
                allData.add(data.toByteArray().size.toByte())
                allData.addAll(data.toByteArray().toList())
            } else {
                allData.add(0.toByte())
            }
        }
        logd(TAG, "run allData:${allData.toTypedArray().contentToString()}")
        // First packet carries 7 payload bytes plus the packet total, the rest carry 8 each
        val dataList = mutableListOf<ByteArray>()
        // Each packet carries an opcode and an index, and the first also carries the total, so the
        // +1 counts that byte. For example, 20 data bytes give ceil(21/8) = 3 packets, holding
        // bytes 0–6, 7–14 and 15–19.
        val total = ceil((allData.size.toDouble() + 1) / 8).toInt().toByte()
        for (t in 1..total) {
            if (t == 1) {
                logd(TAG, "run s: 0 e:7")
                dataList.add(
                    byteArrayOf(
                        AddOns.GatewayCfg.SEND_WLAN.toByte(),
                        t.toByte(),
                        total,
                        *allData.subList(0, minOf(7, allData.size)).toByteArray()
                    )
                )
            } else {
                // For t = 2 this gives s = 7 and e = 15; e is clamped so the last packet carries
                // only the bytes that remain.
                val s = (t - 2) * 8 + 7
                var e = (t - 1) * 8 + 7
                if (e > allData.size) {
                    e = allData.size
                }
                logd(TAG, "run s:$s e:$e")
                dataList.add(
                    byteArrayOf(
                        AddOns.GatewayCfg.SEND_WLAN.toByte(),
                        t.toByte(),
                        *allData.subList(s, e).toByteArray()
                    )
                )
            }
        }
        // All packets are sent one after another in index order, without waiting for any reply.
        dataList.forEach { data ->
            logd(TAG, "run each data:${data.contentToString()}")
            meshController.sendData(
                240,
                deviceId,
                data,
                true
            )
        }

    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        logd(TAG, "onMessage $devAddress ${data.contentToString()}")
        if (devAddress != deviceId) return
        // Only packets with at least 10 values and a leading 0x03 are kept; values past index 9
        // are ignored.
        if (data.size < 10 || data[0] != 0x03) {
            return
        }
        // Packet 1 announces the total in data[2], so its payload starts at index 3; other packets
        // start at index 2.
        if (data[1] == 1) {
            count = data[2]
            if (receiveData.size == count) {
                handleComplete()
                return
            }
            receiveData[1] = data.copyOfRange(3, 10)
        } else {
            receiveData[data[1]] = data.copyOfRange(2, 10)
        }
        logd(
            TAG,
            "onMessage receiveData:${
                receiveData.map {
                    "${it.key},${it.value.contentToString()}\n"
                }.toTypedArray().contentToString()
            }"
        )
        // Completion counts distinct indices, so a repeated index overwrites the earlier entry and
        // does not add one.
        if (receiveData.size == count) {
            handleComplete()
        }
    }

    private fun handleComplete() {
        val addData = mutableListOf<Int>()
        // Sorting by packet index joins the payloads in send order rather than in hash map order.
        receiveData.toSortedMap { index1, index2 ->
            when {
                index1 > index2 -> {
                    1
                }
                else -> {
                    -1
                }
            }
        }.forEach { (t, u) ->
            logd(TAG, "handleComplete t:$t")
            addData.addAll(u.toList())
        }
        logd(TAG, "handleComplete addData:${addData.toTypedArray().contentToString()} size:${addData.size}")
        // The first value is the status. 0 goes on to parsing, 1–5 map to specific config
        // failures, and anything else, including an empty payload, maps to Error.
        when (addData.getOrNull(0)) {
            0 -> {
            }
            1 -> {
                onFail?.invoke(FinishStates.ConfigNoNetwork.state)
                onFail = null
                onComplete()
                return
            }
            2 -> {
                onFail?.invoke(FinishStates.ConfigConnectFail.state)
                onFail = null
                onComplete()
                return
            }
            3 -> {
                onFail?.invoke(FinishStates.ConfigPasswordError.state)
                onFail = null
                onComplete()
                return
            }
            4 -> {
                onFail?.invoke(FinishStates.ConfigTimeout.state)
                onFail = null
                onComplete()
                return
            }
            5 -> {
                onFail?.invoke(FinishStates.ConfigDHCPError.state)
                onFail = null
                onComplete()
                return
            }
            else -> {
                onFail?.invoke(FinishStates.Error.state)
                onFail = null
                onComplete()
                return
            }

        }
        // Length-prefixed fields in order: MAC, software version, hardware model
        var start = 1
        var count = 0
        // Each field is a length value followed by that many values; lengths of zero or less are
        // skipped and an overlong length is cut at the end. For example, [0, 6, six MAC values, 3,
        // 1, 2, 0] gives a MAC and the version 1.2.0.
        while (start < addData.size) {
            var len = addData[start]
            if (len <= 0) {
                start++
                continue
            }
            logd(TAG, "handleComplete i: $start length: $len")
            start++
            var end = start + len
            if (end > addData.size) {
                end = addData.size
            }

            if (infoCallback == null) {
                infoCallback = DeviceInfoCallback()
            }
            // Only the first three fields are stored; any later field is counted and skipped.
            when (count) {
                0 -> {
                    infoCallback?.wifiMac =
                        addData.subList(start, end)
                            .joinToString(":") {
                                // Negative values are masked to their low byte; values 0–9 get a
                                // leading zero, which is the same as their hex form.
                                when {
                                    it < 0 -> {
                                        String.format("%02x", (it and 0xFF))
                                    }
                                    it < 10 -> {
                                        "0$it"
                                    }
                                    else -> {
                                        String.format("%02x", it)
                                    }
                                }
                            }
                            .uppercase(Locale.getDefault())
                }
                1 -> {
                    infoCallback?.wifiSwVersion =
                        addData.subList(start, end).joinToString(".")
                }
                2 -> {
                    // Each value is narrowed to a byte and the result is decoded as UTF-8 text.
                    infoCallback?.wifiHwModel =
                        String(addData.subList(start, end).map {
                            it.toByte()
                        }.toByteArray())
                }
            }
            count++
            start = end
        }
        // Hands the parsed info to onComplete, which chooses between a retry round and success.
        onComplete(FinishStates.Finish)

    }

}
