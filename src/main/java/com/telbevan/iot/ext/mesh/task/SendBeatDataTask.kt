/*
 * Builds the light music-mode payload for one device from extParam and sends it under opcode 0xD2
 * through CommonControlTask. getData picks a layout from the mode string. Each missing or wrongly
 * typed value is caught and replaced by a default, so a bad value yields a fallback instead of an
 * exception.
 */
package com.telbevan.iot.ext.mesh.task

import android.graphics.Color
import com.telbevan.iot.api.MusicMode
import com.telbevan.iot.ext.mesh.AddOns

class SendBeatDataTask(
    val deviceIdInt: Int,
    val extParam: Map<String, Any?>,
    onResult: ((Int) -> Unit)? = {},
    onFinish: ((Int) -> Unit)? = {},
    timeout: Long? = null
) : CommonControlTask(onResult, onFinish, true, timeout) {

    override fun getOps(): Int = 0xD2

    override fun getRespOps(): Int = -1

    override fun getDeviceId(): Int = deviceIdInt

    override fun getData(): ByteArray {
            // A missing mode falls back to NORMAL, since casting null to String throws and is
            // caught.
            val mode = try {
                extParam["mode"] as String
            } catch (e: Exception) {
                e.printStackTrace()
                MusicMode.NORMAL.name
            }
            return if (mode == MusicMode.NORMAL.name) {
                val brightness = try {
                    extParam["brightness"] as Number
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                val color = try {
                    extParam["color"] as Number
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                // Layout: mode byte, red, green, blue, brightness; color 0xFF336699 gives 0x33,
                // 0x66 and 0x99, and toByte keeps only the low 8 bits, so brightness 300 is sent
                // as 44.
                byteArrayOf(
                    AddOns.LightAdjustMusicMode.NORMAL_MODE.toByte(),
                    Color.red(color.toInt()).toByte(),
                    Color.green(color.toInt()).toByte(),
                    Color.blue(color.toInt()).toByte(),
                    brightness.toByte()
                )
            } else if (mode == MusicMode.BEAT.name) {
                val beatSpeed = try {
                    extParam["beatSpeed"] as Number
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                val maxOnSet = try {
                    extParam["maxOnSet"] as Number
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                // Layout: mode byte, marker 0x01, then beatSpeed and maxOnSet, each truncated to
                // one byte.
                byteArrayOf(AddOns.LightAdjustMusicMode.TRANSPARENT_BEAT_MODE.toByte(), 0x01, beatSpeed.toByte(), maxOnSet.toByte())
            } else if (mode == MusicMode.DATA.name) {
                val data = try {
                    extParam["data"] as IntArray
                } catch (e: Exception) {
                    e.printStackTrace()
                    intArrayOf()
                }
                // Layout: mode byte, marker 0x02, then every data value truncated to one byte; a
                // missing array sends just the two header bytes.
                byteArrayOf(AddOns.LightAdjustMusicMode.TRANSPARENT_DATA_MODE.toByte(), 0x02, *data.toList().map { it.toByte() }.toByteArray())
            } else {
                // Any other mode yields an empty payload.
                byteArrayOf()
            }

        }

}
