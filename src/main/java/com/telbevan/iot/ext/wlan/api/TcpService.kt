package com.telbevan.iot.ext.wlan.api

import bizsocket.base.Body
import bizsocket.base.Request
import com.telbevan.iot.api.bean.InputBean
import com.telbevan.iot.api.bean.OutputBean
import io.reactivex.Observable

/**
 *  WLAN服务接口
 */
interface TcpService {

    //扫描wlan
    @Request(cmd = 101 , desc = "扫描Wlan网络" , timeout = 15)
    fun scanWlan(@Body request:InputBean):Observable<OutputBean>

    //连接wlan
    @Request(cmd = 102 , desc = "连接Wlan网络" , timeout = 25)
    fun connectWlan(@Body request:InputBean):Observable<OutputBean>

}
