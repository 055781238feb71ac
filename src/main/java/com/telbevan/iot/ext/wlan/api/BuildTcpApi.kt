/*
 * Wires a socket client into an Rx service proxy: with() stores the client and attaches a logging
 * interceptor, then build() creates a TcpService whose calls go through that client using the
 * Gson-based converters. Call with() before build(), since build() reads whatever client was last
 * stored.
 */
package com.telbevan.iot.ext.wlan.api

import bizsocket.core.AbstractBizSocket
import bizsocket.core.Interceptor
import bizsocket.core.RequestContext
import bizsocket.rx2.BizSocketRxSupport
import bizsocket.tcp.Packet
import com.telbevan.iot.library.log.logd

object BuildTcpApi{

    private const val TAG="BuildTcpApi"

    fun with(client: AbstractBizSocket):BuildTcpApi{
        this.client = client
        // Each call to with() adds one more interceptor to the client's chain; both hooks only log
        // and return false.
        this.client?.interceptorChain?.addInterceptor(object :Interceptor{
            override fun postRequestHandle(context: RequestContext?): Boolean {
                logd(TAG,"postRequestHandle 发出请求： $context")
                return false
            }

            override fun postResponseHandle(command: Int, responsePacket: Packet?): Boolean {
                logd(TAG, "postResponseHandle 收到响应： $responsePacket")
                return false
            }

        })
        return this
    }

    private var client:AbstractBizSocket?=null

    fun build():TcpService{
        logd(TAG,"build client:$client")
       val rxSupport = BizSocketRxSupport.Builder()
                .requestConverter(GsonRequestConverter())
                .responseConverter(GsonResponseConverter())
                .bizSocket(client)
                .build()
        logd(TAG,"build after rxSupport client:$client")
        return rxSupport.create(TcpService::class.java)
    }

}
