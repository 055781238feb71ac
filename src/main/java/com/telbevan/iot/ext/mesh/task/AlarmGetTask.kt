/*
 * Queries a device for its stored alarms and collects the replies. run sends opcode 230 with a
 * selector index and the device id. Each reply from this device reaches onMessage, which parses
 * it, reports it through onResult and adds it to resultList. The task ends when the count reaches
 * the reply's total, or when a total of zero shows nothing is stored.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.AlarmData
import com.telbevan.iot.api.AlarmGet
import com.telbevan.iot.api.AlarmGetCallback
import com.telbevan.iot.api.AlarmGetParam
import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.Result
import com.telbevan.iot.ext.mesh.high
import com.telbevan.iot.ext.mesh.low
import com.telbevan.iot.library.log.logd

internal class AlarmGetTask(
    val deviceIdInt: Int,
    val param:AlarmGetParam = AlarmGetParam(AlarmGet.All),
    var onResult: ((AlarmGetCallback) -> Unit)? = null,
    var onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = 6000
) : NCommonTask(timeoutMillis) {
    private val TAG = "AlarmGetTask"

    private val resultList = mutableListOf<AlarmData>()
    override fun getRespOps(): Int = 231

    override fun run() {
        val getBy = param.getBy
        // All maps to 0 and Id maps to 255. Single uses param.index and throws if that is null.
        // The value is cut to one byte when it is sent.
        val index:Int = when(getBy){
            AlarmGet.All -> 0
            AlarmGet.Single -> param.index!!
            AlarmGet.Id -> 255
        }
        meshController.sendData(230, deviceIdInt,
            byteArrayOf(0x10, index.toByte(),deviceIdInt.low().toByte(),deviceIdInt.high().toByte()),true
        )
    }

    override fun onComplete(inState: Any?) {
        if (!finished) {
            onFinish?.invoke(FinishStates.Finish.state) //总是完成状态
        }
        // The list is emptied on every completion, so a reused task starts counting from zero.
        resultList.clear()
        super.onComplete(inState)
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        logd(TAG, "onMessage devAddress:$devAddress data:${data.toTypedArray().contentToString()}")
        if (finished) return
        if (devAddress != deviceIdInt) return
        val alarmData = meshController.alarmParser.parse(data)
        logd(TAG,"onMessage alarmData:$alarmData }")

        val totalNum = alarmData.total
        if(totalNum==0){
            onComplete(FinishStates.Finish)
        }else{
            resultList.add(alarmData)
            onResult?.invoke(AlarmGetCallback(param.getBy, Result.SUCCESS, alarmData = alarmData))

            // Every accepted message counts once. With a total of 3, the third reply completes the
            // task.
            if(resultList.size == totalNum){
                //结束
                onComplete(FinishStates.Finish)
            }
        }
    }
}
