/*
 * Asks each listed device to leave one group and collects the addresses that confirm it. run sends
 * one DELETE command per device, and onMessage counts a device when its reply no longer holds the
 * group. It completes early once every device is counted; otherwise onComplete reports what it has
 * or reports Timeout.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.ext.mesh.AddOns
import com.telbevan.iot.ext.mesh.high
import com.telbevan.iot.ext.mesh.low

class RemoveDeviceFromGroupTask constructor(
    val map: Map<String, Any>,
    var onSuccess: ((List<Int>) -> Unit)? = null,
    var onFinish: ((Int) -> Unit),
    timeOut: Long? = 6000,
) :
    NCommonTask(timeOut) {

    private val deviceIdInts: List<Int> get() = map["deviceIdInts"] as List<Int>
    private val groupIdInt get() = (map["groupIdInt"] as Int)
    private val resultIdList = ArrayList<Int>()

    override fun getRespOps(): Int = 0xD4

    override fun run() {
        deviceIdInts.forEach {
            val data = byteArrayOf(AddOns.GroupOps.DELETE.toByte(), groupIdInt.low().toByte(), groupIdInt.high().toByte())
            meshController.sendData(0xd7, it.toInt(), data, true)
        }
    }

    override fun onComplete(obj: Any?) {
        if (!finished) {
            // Partial success still reports Finish: with devices 5 and 9 where only 5 confirmed,
            // onSuccess receives [5].
            if (resultIdList.isNotEmpty()) {
                onSuccess?.invoke(resultIdList)
                onFinish(FinishStates.Finish.state)
            } else {
                onFinish(FinishStates.Timeout.state)
            }
        }
        resultIdList.clear()
        super.onComplete(obj)
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        if (finished) return
        if (!deviceIdInts.contains(devAddress)) return
        // A reply counts as confirmation only when none of its values equals the group id's low
        // part; the contains check stops repeated replies from counting twice.
        val preInt: Int? = data.find { it == groupIdInt.low() }
        if (preInt == null && !resultIdList.contains(devAddress)) {
            resultIdList.add(devAddress)
        }
        if (resultIdList.size == deviceIdInts.size) {
            onComplete(FinishStates.Finish)
        }
    }

}
