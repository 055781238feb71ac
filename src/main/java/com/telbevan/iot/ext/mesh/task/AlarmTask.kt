/*
 * Sends one alarm operation, chosen by param.op, to a device as opcode 229 and reports the
 * outcome. run encodes param.alarmData through alarmParser, or uses a single zero element when
 * there is none. It then packs the op and index into the first element. onMessage accepts only
 * replies for this device and op, maps the fourth value to success or failure, and completes the
 * task.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.AlarmOpCallback
import com.telbevan.iot.api.AlarmOpParam
import com.telbevan.iot.api.AlarmOperate
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.Result
import com.telbevan.iot.ext.mesh.concat4
import com.telbevan.iot.library.log.logd

internal class AlarmTask(
    val deviceIdInt: Int,
    val param:AlarmOpParam = AlarmOpParam(AlarmOperate.Add),
    var onResult: ((AlarmOpCallback) -> Unit)? = null,
    var onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = 6000
) : NCommonTask(timeoutMillis) {

    private val TAG = "AlarmTask"

    override fun getRespOps(): Int = 241

    override fun run() {

        val alarmData = param.alarmData
        logd(TAG,"run alarmData:$alarmData ")

        var data = if(alarmData!=null){
            meshController.alarmParser.fromData(alarmData)
        }else{
            intArrayOf(0x0)
        }
        logd(TAG,"run data:${data.toTypedArray().contentToString()} ")
        // An index from alarmData takes priority and must not be null. Without alarmData,
        // param.index is used, and 0 if that is null.
        var index:Int = when(alarmData){
            null -> param.index
            else -> alarmData.index!!
        }?: 0
        data[0] =  concat4( param.op.opInt.toByte(),index.toByte())
        logd(TAG,"run data[0]:${data[0]} ")
        meshController.sendData(229, deviceIdInt,
            data.map {it.toByte()}.toByteArray(),true
        )
    }

    override fun onComplete(inState: Any?) {
        if (!finished) {
            // A null or non-FinishStates state is reported as Timeout.
            onFinish?.invoke((inState as? FinishStates ?: FinishStates.Timeout).state)
        }
        super.onComplete(inState)
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        if (finished) return
        if (deviceIdInt != data[1]) return // 是否是我正在操作的设备
        if(data[0]!=param.op.opInt) return // 操作类型

        if(  data[3] == 1){
            onResult?.invoke(AlarmOpCallback(param.op,Result.SUCCESS))
        }else{
            onResult?.invoke(AlarmOpCallback(param.op,Result.FAIL))
        }

        onComplete(FinishStates.Finish)
    }
}
