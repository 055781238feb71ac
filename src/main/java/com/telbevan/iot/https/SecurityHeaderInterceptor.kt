/*
 * Signs every outgoing request before passing it down the OkHttp chain. Each call reads the app
 * metadata for an access key and secret code, encrypts a key, secret and timestamp string using
 * the secret code, and sets the result as the signature header. Missing credentials throw instead
 * of sending an unsigned request.
 */
package com.telbevan.iot.https

import android.content.Context

import com.telbevan.iot.api.MetaDataLoader
import com.telbevan.iot.core.DefaultMetaDataLoader
import com.telbevan.iot.library.log.logd
import com.telbevan.iot.library.utils.AESUtils

import okhttp3.Interceptor
import okhttp3.Response

class SecurityHeaderInterceptor constructor(private val context: Context) : Interceptor {

    /**
     * Created on the first intercepted request and reused afterwards.
     */
    private val loader: MetaDataLoader by lazy { DefaultMetaDataLoader(context) }

    private val TAG = "SecHeader"

    override fun intercept(chain: Interceptor.Chain): Response {
        val oldRequest = chain.request()
        val map = loader.load()
        val requestBuilder = oldRequest.newBuilder()
        // A key that is present but not a String counts as missing.
        val ak = if (map.containsKey("appAccessKey") && map["appAccessKey"] is String) {
            map["appAccessKey"] as String
        } else {
            null
        }
        val sk = if (map.containsKey("secretCode") && map["secretCode"] is String) {
            map["secretCode"] as String
        } else {
            null
        }
        if (ak == null || sk == null) {
            throw IllegalArgumentException("'appAccessKey' and 'secretCode' must define! Read docs to define then ")
        } else {
            // The millisecond timestamp makes the signature differ on each request even with
            // unchanged keys.
            val plainText = "$ak&$sk&${System.currentTimeMillis()}"
            // If encryption returns null, the request still proceeds without a signature header.
            AESUtils.encrypt(plainText, sk, "YOUR_AES_IV_HERE")?.let {
                requestBuilder.header("signature", it)
            }
        }
        val newRequest = requestBuilder.build()
        // only header names, the signature value is a credential
        logd(TAG, "headers ${newRequest.headers().names()}")
        return chain.proceed(newRequest)
    }
}
