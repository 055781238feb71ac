package com.telbevan.iot.ext.wlan.api

import bizsocket.base.RequestConverter
import com.google.gson.Gson
import okio.ByteString

/**
 * Request 转 convert: the @Body argument as Gson JSON
 */
class GsonRequestConverter : RequestConverter {

    override fun convert(body: Any?): ByteString {
        return ByteString.encodeUtf8(Gson().toJson(body))
    }
}
