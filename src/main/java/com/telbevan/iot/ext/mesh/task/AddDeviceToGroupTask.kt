/*
 * Asks each listed device to join one group and collects which ones confirm. run sends opcode 215
 * with the ADD op and the group id split into two bytes to every device id. Replies with opcode
 * 212 go to onMessage. It records a device once when its data holds the group id's low part. Once
 * every listed device has confirmed, it completes with Finish and writes the collected addresses
 * to a daily log file. onComplete reports a partial or full success list, or Timeout when none
 * confirmed.
 */
package com.telbevan.iot.ext.mesh.task

import com.telbevan.iot.api.FinishStates
import com.telbevan.iot.ext.mesh.AddOns
import com.telbevan.iot.ext.mesh.high
import com.telbevan.iot.ext.mesh.low
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AddDeviceToGroupTask(
    val map: Map<String, Any>,
    var onSuccess: ((List<Int>) -> Unit)? = null,
    var onFinish: ((Int) -> Unit)? = null,
    timeoutMillis: Long? = 6000
) : NCommonTask(timeoutMillis) {
    private val TAG = "AddDeviceToGroupTask"

    private val deviceIdInts: List<Int>
        get() = map["deviceIdInts"] as List<Int>

    private val groupIdInt: Int
        get() = map["groupIdInt"] as Int
    private val resultIdList: ArrayList<Int> = arrayListOf()
    private var sb = StringBuffer("Information:\n")
    override fun run() {
        deviceIdInts.forEach {
            meshController.sendData(
                215,
                it,
                byteArrayOf(AddOns.GroupOps.ADD.toByte(), groupIdInt.low().toByte(), groupIdInt.high().toByte())
                ,true
            )
        }
    }

    override fun getRespOps(): Int = 212

    override fun onComplete(data: Any?) {
        if (!finished) {
            // Partial success still counts: with devices [3, 5] and only 3 confirmed, onSuccess
            // gets [3] and onFinish gets the Finish state.
            if (resultIdList.isNotEmpty()) {
                onSuccess?.invoke(resultIdList)
                onFinish?.invoke(FinishStates.Finish.state)
            } else {
                onFinish?.invoke(FinishStates.Timeout.state)
            }
        }
        // Cleared on every completion so a rerun of the same instance starts empty.
        resultIdList.clear()
        super.onComplete(data)
    }

    override fun onMessage(devAddress: Int, data: IntArray) {
        if (finished) return
        if (!deviceIdInts.contains(devAddress)) return
        // Any element equal to the low part matches; its position in the data is not checked.
        val gID = data.firstOrNull { it == groupIdInt.low() }
        if (gID != null && !resultIdList.contains(devAddress)) {
            resultIdList.add(devAddress)
        }
        // Appended whether or not the reply matched, and sb is never reset, so text from earlier
        // runs of this instance accumulates.
        sb.append("$devAddress; ")
        // Duplicates are kept out of resultIdList and only listed devices get here, so equal sizes
        // mean each device confirmed exactly once.
        if(resultIdList.size == deviceIdInts.size){
            onComplete(FinishStates.Finish)
            // Writes the collected device addresses to a daily log file
            try {
                val format by lazy {
                    SimpleDateFormat(
                        "yyyy_MM_dd", Locale.getDefault()
                    )
                }
                // Gives a name of the form crash_<year>_<month>_<day>.log, so all writes on one
                // day share a file.
                val logPrintPath = "crash_${
                    format.format(
                        Date(System.currentTimeMillis())
                    )
                }.log"
                val folderPath = "/storage/sdcard0/crash"
                val folder = File(folderPath)
                if (!folder.exists()) {
                    // mkdir creates only the last directory level, so this needs the parent to
                    // exist.
                    folder.mkdir()
                }
                // Opened without append, so each write replaces that day's file content.
                val fos = FileOutputStream(File(folder, logPrintPath))
                fos.write(sb.toString().toByteArray())
                fos.close()
            }catch (e:Exception){

            }

        }
    }
}
