/*
 * Fetches a device's daily battery values for an inclusive day range read from the map's startTime
 * and endTime strings. run validates them, builds dayList and sends one 0xea request; each 0xeb
 * reply adds up to three days to resultList, and once it holds one entry per day, onComplete
 * passes a copy to onResult.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.api.bean.BatteryData
import com.telbevan.iot.ext.mesh.getTimeDistanceDayList
import com.telbevan.iot.ext.mesh.low
import com.telbevan.iot.ext.mesh.concat

class QuerySensorBatteryDataTask(
        val deviceIdInt: Int,
        val map: Map<String, Any?>,
        var onResult: ((List<BatteryData>) -> Unit)? = null,
        var onFinish: ((Int) -> Unit)? = null,
        timeoutMillis: Long? = 6000,
) : NCommonTask(timeoutMillis) {
    private val resultList = ArrayList<BatteryData>()
    override fun getRespOps(): Int = 0xeb

    private var dayList: List<String> = listOf()

    override fun run() {
        val startTime = try {
            map["startTime"] as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        val endTime = try {
            map["endTime"] as String
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // A missing or non-String value ends the task with Error; finished is set directly, so
        // neither onComplete nor onResult runs.
        if (startTime == null || endTime == null) {
            onFinish?.invoke(FinishStates.Error.state)
            finished = true
            return
        }
        //查询一个时间范围内的电池数据，start - end
        val startSplit = startTime.split("-").mapNotNull {
            try {
                it.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        val endSplit = endTime.split("-").mapNotNull {
            try {
                it.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        // Each string needs three integer parts split on '-'; a part that fails to parse is
        // dropped, so that case also ends here.
        if (startSplit.size != 3 || endSplit.size != 3) {
            onFinish?.invoke(FinishStates.Error.state)
            finished = true
            return
        }
        // Dates are folded to year*10000 + month*100 + day, so month 12 day 31 adds 1231, which
        // stays below the next year's step.
        if (startSplit[0] * 10000 + startSplit[1] * 100 + startSplit[2] > endSplit[0] * 10000 + endSplit[1] * 100 + endSplit[2]) {
            //开始时间大于结束时间，这个是非法的
            onFinish?.invoke(FinishStates.Error.state)
            finished = true
            return
        }
        dayList = getTimeDistanceDayList(
                startSplit[0],
                startSplit[1],
                startSplit[2],
                endSplit[0],
                endSplit[1],
                endSplit[2]
        )
        val bytes = byteArrayOf(
                0x12.toByte(),
                startSplit[0].low().toByte(),
                startSplit[1].toByte(),
                startSplit[2].toByte(),
                endSplit[0].low().toByte(),
                endSplit[1].toByte(),
                endSplit[2].toByte()
        )
        meshController.sendData(0xea, deviceIdInt, bytes, true)
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        // Only replies for this device (data[0]) that carry 0x31 in data[1] are used.
        if (finished) {
            return
        }
        if (deviceIdInt != data[0]) {
            return
        }

        if (data[1] != 0x31) {
            return
        }

        concat(
                data[2].toByte(),
                data[3].toByte()
        )

        // dayList 中的起始下标
        var startDay = data[3]

        //数据
        val dataList = ArrayList<BatteryData>()
        // Values sit at data[4..5], data[6..7] and data[8..9] as integer and fraction parts, so 3
        // and 85 give 3.85.
        for (i in 0 until 3) {
            val value = try {
                "${data[6 + (i - 1) * 2]}.${data[6 + (i - 1) * 2 + 1]}".toDouble()
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } ?: continue
            // An unparsable value is skipped without advancing startDay, and days past the end of
            // dayList are dropped.
            val day = startDay++
            if (day < dayList.size) {
                dataList.add(BatteryData(day, dayList[day], value))
            }
        }
        //小于三时，说明日期查询结束了,容器里面的数据存够了
        if (dayList.size - resultList.size < dataList.size) {
            //超出部分不存
            resultList.addAll(dataList.subList(0, dayList.size - resultList.size))
        } else {
            resultList.addAll(dataList)
        }

        // For a five-day range, two replies give 3 and then 5 entries, with the second reply cut
        // from 3 to 2, which completes the task.
        if (resultList.size == dayList.size) {
            //收满了,完成结束
            onComplete(FinishStates.Finish)
        }
    }

    /**
     * Only the first completion reports: collected data goes to onResult as a copy along with
     * Finish, while an empty list gives Timeout; the list is cleared either way.
     */
    override fun onComplete(obj: Any?) {
        if (!finished) {
            if (resultList.isNotEmpty()) {
                onResult?.invoke(ArrayList(resultList))
                onFinish?.invoke(FinishStates.Finish.state)
            } else {
                onFinish?.invoke(FinishStates.Timeout.state)
            }
        }
        resultList.clear()
        super.onComplete(obj)
    }
}
