/*
 * Turns a response packet's text body into the type a service method asks for: raw text for
 * String, a parsed JSONObject, or otherwise a Gson mapping.
 */
package com.telbevan.iot.ext.wlan.api

import bizsocket.base.ResponseConverter
import bizsocket.tcp.Packet
import com.google.gson.Gson
import java.lang.reflect.Type
import okio.ByteString
import org.json.JSONObject

/**
 * Response 转 convert
 */
class GsonResponseConverter : ResponseConverter {

    private val TAG ="GsonResponseConverter"

    override fun convert(command: Int, requestBody: ByteString?, type: Type?, packet: Packet): Any? {

        if(type==String::class.java){
            return packet.content
        }else if(type==JSONObject::class.java){
            try {
                return JSONObject(packet.content)
            }catch (e:Exception){
                e.printStackTrace()
            }
        } else{
            return Gson().fromJson<Any>(packet.content, type)
        }
        return null
    }
}
