/*
 * Sends a reset command to one mesh device and reports success after a fixed delay without waiting
 * for any reply. The command is sent twice, then a background thread sleeps 1200 ms and completes
 * the task; onComplete delivers onFinish once and clears onResult.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.ext.mesh.AddOns
import com.telbevan.iot.ext.mesh.itask.FullCommandBuilder
import com.telbevan.iot.library.log.logd
import org.jetbrains.anko.doAsync

class NewResetTask(
        val deviceIdInt: Int,
        var onResult: ((Int) -> Unit)? = null,
        var onFinish: ((Int) -> Unit)? = null,
        timeoutMillis: Long? = null,
) : NCommonTask(timeoutMillis), FullCommandBuilder {
    private val TAG = "NewResetTask"
    override fun getRespOps(): Int = -1
    private var deviceId = 0

    override fun run() {
        deviceId = getDeviceId()
        logd(TAG, "run $ops $deviceId ${
            data.contentToString()
        }")
        // The same frame is sent twice back to back, and neither send's outcome is checked.
        meshController.sendData(ops, deviceId, data, true)
        meshController.sendData(ops, deviceId, data, true)
        doAsync {
            Thread.sleep(1200)
            if (getRespOps() == -1) {
                onResult?.invoke(deviceIdInt)
                onComplete(FinishStates.Finish)
            }
        }
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        if (data[0] != deviceId) {
            return
        }
        onResult?.invoke(deviceId)
        onComplete(FinishStates.Finish)
    }

    /**
     * The finished check makes onFinish fire on the first completion only, mapping a
     * non-FinishStates argument to Finish; clearing onResult stops later calls from reporting
     * again.
     */
    override fun onComplete(obj: Any?) {
        if (!finished) {
            onFinish?.invoke((obj as? FinishStates ?: FinishStates.Finish).state)
        }
        this.onResult = null
        super.onComplete(obj)
    }

    override fun buildFullCommand(): ByteArray {
        return meshController.doBuildCommand(ops, getDeviceId(), data)
    }

    private val ops: Int
        get() = 0xe3
    private val data: ByteArray
        get() = byteArrayOf(AddOns.ResetDevice.RESET.toByte())

    private fun getDeviceId(): Int = deviceIdInt
}
