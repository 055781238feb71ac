/*
 * Asks a gateway device to scan for wireless networks and turns its multi-packet reply into
 * WlanBean entries. run sends the scan command, and onMessage stores each reply packet by its
 * index until it holds as many as the first packet announced. handleComplete joins and parses
 * them, and onComplete reports the list or Timeout, then clears the buffers.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.bean.WlanBean
import com.telbevan.iot.ext.mesh.AddOns
import com.telbevan.iot.library.log.logd

class ScanWlanTask(
    val map: Map<String, Any>,
    var onSuccess: ((List<WlanBean>) -> Unit)? = null,
    var onFinish: ((Int) -> Unit)? = null,
    timeout: Long? = 12000
) : NCommonTask(timeout) {

    private val TAG = "ScanWlanTask"


    private var deviceId = 0
    private val receiveData = HashMap<Int, IntArray>()
    private var count = 0
    private val wlanBeanList = ArrayList<WlanBean>()

    override fun getRespOps(): Int = 244

    override fun onComplete(obj: Any?) {
        if (!finished) {
            if (wlanBeanList.isNotEmpty()) {
                onSuccess?.invoke(wlanBeanList)
                onFinish?.invoke(FinishStates.Finish.state)
            } else {
                onFinish?.invoke(FinishStates.Timeout.state)
            }
        }
        receiveData.clear()
        wlanBeanList.clear()
        super.onComplete(obj)
    }

    override fun run() {
        deviceId = map["deviceIdInt"] as Int
        receiveData.clear()
        meshController.sendData(0xF0, deviceId, byteArrayOf(AddOns.GatewayCfg.SCAN_WLAN.toByte()), true)
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        logd(TAG, "onMessage ${devAddress} ${data.contentToString()}")
        if (devAddress != deviceId) return
        // Valid replies have at least three values, start with 0x02 and carry their packet index
        // in data[1].
        if (data.size < 3) return
        if (data[0] != 0x02) return
        if (data[1] == 0x01) {
            // Packet 1 announces the total packet count in data[2]; until it arrives count stays
            // 0, which a non-empty map never matches, so parsing cannot start early.
            count = data[2]
            // If count packets are already stored when packet 1 arrives, parsing starts without
            // adding packet 1's payload.
            if (receiveData.size == count) {
                handleComplete()
                return
            }
            // Payload is cut at index 10: packet 1 gives at most seven values, others at most
            // eight.
            receiveData[0x01] = data.copyOfRange(3, minOf(10, data.size))
        } else {
            receiveData[data[1]] = data.copyOfRange(2, minOf(10, data.size))
        }

        logd(
            TAG,
            "onMessage ${"count:$count"} receiveData:${receiveData.map {
                "${it.key},${it.value.contentToString()}\n"
            }.toTypedArray().contentToString()}"
        )
        if (receiveData.size == count) {
            handleComplete()
        }
    }

    // Packets are joined in order; each entry is a length byte, the SSID bytes and a type byte
    // (bit 7 set: encrypted, low 7 bits: signal level). Zero bytes are skipped.
    private fun handleComplete() {
        val addData = ArrayList<Int>()
        // The comparator never returns 0, which is harmless because map keys are distinct.
        receiveData.toSortedMap { t, t2 ->
            if (t > t2) 1
            else -1
        }.forEach {
            logd(TAG, "handleComplete t:${it.key}")
            addData.addAll(it.value.asList())
        }
        logd(
            TAG,
            "handleComplete addData:${addData.toTypedArray().contentToString()} size:${addData.size}"
        )
        var i = 0
        while (i < addData.size) {
            logd(TAG, "i : $i")
            if (addData[i] == 0) {
                i++
                continue
            }
            val length = addData[i]
            val subInd = ++i
            // An entry needs length + 2 values; if the SSID or its type byte would run past the
            // end, parsing stops.
            val subEnd = if (subInd + length > addData.size) addData.size else i + length
            if (subEnd >= addData.size) break
            val ssid = addData.subList(subInd, subEnd).map { it.toByte() }
            val type = addData[subEnd]
            i = subEnd + 1
            logd(
                TAG,
                "length $length ssid:${ssid.toTypedArray().contentToString()} type:${type}"
            )
            wlanBeanList.add(
                WlanBean().apply {
                    // SSID bytes are decoded with the platform default charset.
                    this.ssid = String(ssid.toByteArray())
                    // Example: type 0x85 gives ENC with level 5; 0x03 gives OPEN with level 3.
                    this.type = if ((type shr 7) == 0) "OPEN" else "ENC"
                    level =
                        (0xff and (type and 0x7f.toByte().toInt())).toString()
                }
            )
        }
        onComplete(FinishStates.Finish)
    }

}
