/*
 * Translates alarm records between the device's integer parameter array and AlarmData, in both
 * directions. parse decodes the enable bit, weekday mask, date and time, then either a colour and
 * brightness setting or a named scene. fromData builds a 10-element array from the same fields.
 * Named scenes go through scene descriptors: each key descriptor pairs an AlarmSceneParam property
 * name with an array index, and Kotlin reflection reads or writes that property, mapping through
 * the value descriptor list when one is present.
 */
package com.telbevan.iot.ext.mesh

import android.graphics.Color
import com.telbevan.iot.api.AlarmData
import com.telbevan.iot.api.AlarmParser
import com.telbevan.iot.api.AlarmScene
import com.telbevan.iot.api.AlarmSceneParam
import com.telbevan.iot.api.AlarmSceneType
import com.telbevan.iot.api.AlarmStatus
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KProperty
import kotlin.reflect.jvm.isAccessible
import kotlin.reflect.jvm.javaGetter
import kotlin.reflect.jvm.javaSetter

/**
 * Converts between the raw alarm parameter array and AlarmData; parse reads indices 0 to 11, so a
 * shorter array throws.
 */
class DefaultAlarmParser : AlarmParser<AlarmData> {
    private val TAG = "DefaultAlarmParser"
    override fun parse(param: IntArray): AlarmData {
        var week = param[0]
        // A shift result other than exactly 1 counts as disabled, e.g. 0x05 gives 0 and 0x100
        // gives 2.
        val status = week shr 7 == 1  //最高位 表示闹钟状态 1 ：开 0 ： 关
        // The value returned here, not the raw param[0], becomes both weekDay and the input to
        // toWeekDayList.
        week = clearFlag(week, 0x80)
        val paramList = param.toList()
        val month = param[1].high4()
        val day = param[1].low4()
        // The scene starts as a NORMAL scene with no param. The descriptor branch below runs after
        // the brightness branch, so it wins when both apply.
        val data = AlarmData(
            raw = paramList, index = param[10], total = param[11], day = day, month = month, status = if(status){
                AlarmStatus.ENABLE.name
            }else{
                AlarmStatus.DISABLE.name
            }, weekDayList = toWeekDayList(week), hour = param[2], min = param[3], weekDay = week, scene = AlarmScene(AlarmSceneType.NORMAL.name, name = "normal")
        )
        // A param[9] of up to 100 is read as a brightness percentage, with RGB in param[4..6] and
        // colour temperature from param[7] scaled from 0..255 to 0..100, e.g. 128 gives 50.
        // param[8] is not read.
        if (param[9] <= 100) {
            val color = Color.rgb(param[4],param[5],param[6])
            val temp:Int = (( param[7] / 255.0f) * 100 ).toInt()
            val bri = param[9]
            data.scene = AlarmScene(AlarmSceneType.NORMAL.name,AlarmSceneParam(rgb = color, brightness = bri, colorTemperature = temp), name = "normal")
        }
        // A descriptor keyed by param[9] marks a preset scene: its type and name replace the
        // scene, and its param fields are filled from the array by reflection.
        val des = getSceneDescriptorByNum(param[9])
        des?.let {
            data.scene = AlarmScene(it.type,AlarmSceneParam(),name = it.name)
            try {
                it.keyDescriptorList?.forEach { kDes ->
                    val kProperty = data.scene.param?.javaClass?.kotlin?.members?.firstOrNull {k->
                        k.name == kDes.name
                    }
                    kProperty?.let {property->
                        property.isAccessible = true
                        // Only mutable properties are written. Without value descriptors the raw
                        // int at valueIndex is stored; otherwise the name of the descriptor whose
                        // value equals that int is stored, and nothing is set when none matches.
                        if (property is KMutableProperty<*>) {
                            if(kDes.valueDescriptorList == null){
                                property.javaSetter?.invoke(data.scene.param,param[kDes.valueIndex])
                            }else{
                                val valueDescriptor = kDes.valueDescriptorList?.firstOrNull { v->
                                    v.value == param[kDes.valueIndex]
                                }
                                valueDescriptor?.let {
                                    property.javaSetter?.invoke(data.scene.param,valueDescriptor.name)
                                }
                            }
                        }
                    }
                }

            } catch (e: java.lang.Exception) {
                // One exception ends the whole loop, so keys after the failing one are skipped
                // while fields already set remain.
                e.printStackTrace()

            }
        }

        return data
    }

    override fun fromData(data: AlarmData): IntArray {
        // weekDay takes precedence. The list is converted only when weekDay is 0, and with neither
        // the alarm carries no weekdays.
        var week = if(data.weekDay != 0){
            data.weekDay
        }else if(null != data.weekDayList){
            toWeekDayFlag(data.weekDayList!!)
        }else{
            0
        }
        val status = data.status == AlarmStatus.ENABLE.name
        if(status){
            // E.g. weekDay 0x05 when enabled becomes 0x85. Nothing clears this bit for a disabled
            // alarm, so a weekDay that already has it keeps it.
            week = week or 0x80
        }
        val hour = data.hour
        val min = data.min
        if (data.scene.type == AlarmSceneType.NORMAL.name) {
            var r = 0
            var g = 0
            var b = 0
            var temp = 0
            var cold = 0
            var bri = 0
            // A NORMAL scene whose name matches a descriptor sends only its scene number in the
            // brightness slot, leaving colour and temperature at 0. Otherwise the values come from
            // the scene param.
            val des = getSceneDescriptorByName(data.scene.name)
            des?.let {
                bri = it.sceneNum ?: 0
            } ?: run {
                data.scene.param?.let {
                    if(null != it.rgb){
                        r = Color.red(it.rgb!!)
                        g = Color.green(it.rgb!!)
                        b = Color.blue(it.rgb!!)
                    }
                    if(null != it.colorTemperature){
                        // Converts the percentage back to 0..255, e.g. 50 gives 127 and cold 128,
                        // so temp and cold always sum to 255.
                        temp = (it.colorTemperature!! / 100.0f * 255).toInt()
                        cold = 0xff - temp
                    }
                    if(null != it.brightness){
                        bri = it.brightness ?: 0
                    }
                }
            }
            // Index 0 is always 0 and week sits at index 1, one place after where parse reads it,
            // so this array does not go back into parse unchanged.
            return intArrayOf(0, week, hour, min, r, g, b, temp, cold, bri)
        } else {
            // Indices not covered by a key descriptor stay 0. Without a matching descriptor, only
            // the week and time slots are set.
            val params = IntArray(10)
            params[0] = 0
            params[1] = week
            params[2] = hour
            params[3] = min
            val des = getSceneDescriptorByName(data.scene.name)
            des?.let {
                params[9] = it.sceneNum
                it.keyDescriptorList?.forEach { kDes ->
                    val kProperty = data.scene.param?.javaClass?.kotlin?.members?.firstOrNull {k->
                        k.name == kDes.name
                    }
                    // Each key has its own try, so a failed Int cast, a null descriptor value or a
                    // valueIndex outside 0..9 skips only that key.
                    kProperty?.let {property->

                        try {
                            property.isAccessible = true
                            if (property is KProperty<*>) {
                                if(kDes.valueDescriptorList == null){
                                    property.javaGetter?.invoke(data.scene.param)?.let {
                                        params[kDes.valueIndex] =(it as Int)
                                    }
                                }else{
                                    // the property holds the name of the selected value descriptor
                                    val current = property.javaGetter?.invoke(data.scene.param)
                                    val valueDescriptor = kDes.valueDescriptorList?.firstOrNull { v->
                                        v.name == current
                                    }
                                    valueDescriptor?.let {

                                        params[kDes.valueIndex] = valueDescriptor.value!!
                                    }
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }

                    }
                }
            }
            return params
        }

    }

}
