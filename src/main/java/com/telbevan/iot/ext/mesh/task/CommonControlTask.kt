/*
 * Base for tasks that send one command built from a subclass's opcode, device id and payload. run
 * records the device id and sends. When getRespOps is -1, it reports and finishes at once.
 * Otherwise onMessage finishes on the first reply whose first value matches that id.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.ext.mesh.itask.FullCommandBuilder
import com.telbevan.iot.library.log.logd

abstract class CommonControlTask(
    var onResult: ((Int) -> Unit)? = null,
    var onFinish: ((Int) -> Unit)? = null,
    private val immediate: Boolean = false,
    timeoutMillis: Long? = null
) : NCommonTask(timeoutMillis),FullCommandBuilder {

    private var runDeviceId:Int = 0
    private val TAG = "CommonControlTask"

    abstract fun getOps():Int
    abstract fun getData():ByteArray
    abstract fun getDeviceId():Int

    override fun run() {
        runDeviceId = getDeviceId()
        logd(TAG,"run ${getOps()} $runDeviceId ${getData().contentToString()}")
        // getData is called again here, so a payload that changes between calls would differ from
        // the logged one.
        meshController.sendData(getOps(), runDeviceId, getData(), immediate)
        if(getRespOps()==-1){
            onResult?.invoke(getDeviceId())
            onComplete(FinishStates.Finish)
        }
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        if(data[0]!=runDeviceId) return
        onResult?.invoke(runDeviceId)
        onComplete(FinishStates.Finish)
    }

    override fun onComplete(inState: Any?) {
        if (!finished) {
            // A null or non-FinishStates state is reported as Finish.
            onFinish?.invoke((inState as? FinishStates ?: FinishStates.Finish).state)
        }
        // Clearing onResult stops later messages from reporting another result.
        onResult  = null
        super.onComplete(inState)
    }

    override fun buildFullCommand(): ByteArray {
        return meshController.doBuildCommand(getOps(),getDeviceId(),getData())
    }
}
