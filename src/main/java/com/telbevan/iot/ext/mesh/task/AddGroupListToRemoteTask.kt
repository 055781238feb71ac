/*
 * Sends a list of group ids to one remote in a single message and waits for its reply. run packs
 * each id as its low byte then its high byte, for example ids [1, 2] become four bytes, and sends
 * them with opcode 236. Any opcode 212 reply from the remote's own address completes the task with
 * Finish. Replies from other addresses are dropped. onComplete reports Finish if a reply was
 * recorded and Timeout otherwise.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.ext.mesh.high
import com.telbevan.iot.ext.mesh.low
import java.util.ArrayList

class AddGroupListToRemoteTask(
    val map: Map<String, Any>,
    var onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = 6000
) : NCommonTask(timeoutMillis) {
    private val TAG = "AddGroupListToRemoteTask"

    private val groupIdInts: List<Int>
        get() = map["groupIdInts"] as List<Int>

    private val remoteIdInt: Int
        get() = map["remoteIdInt"] as Int

    private val resultIdList: ArrayList<Int> = arrayListOf()
    override fun run() {
        val array:ArrayList<Byte> = arrayListOf()
        groupIdInts.forEach {
            array.add(it.low().toByte())
            array.add(it.high().toByte())
        }
        meshController.sendData(
            236,
            remoteIdInt,
            array.toByteArray(),true
        )
    }

    override fun getRespOps(): Int = 212

    override fun onComplete(data: Any?) {
        if (!finished) {
            // resultIdList is non-empty only when onMessage has seen the remote reply, so this
            // tells a real reply from a timeout.
            if (resultIdList.isNotEmpty()) {
                onFinish?.invoke(FinishStates.Finish.state)
            } else {
                onFinish?.invoke(FinishStates.Timeout.state)
            }
        }
        resultIdList.clear()
        super.onComplete(data)
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        if (finished) return
        if (devAddress != remoteIdInt) return
        // The reply's data is not inspected; arrival alone counts as success.
        resultIdList.add(devAddress)
        onComplete(FinishStates.Finish)
    }
}
