package com.telbevan.iot.ext.mqtt

import android.content.Context
import java.util.Properties
import javax.net.SocketFactory

/**
 * Asynchronous MQTT client contract. Call init, then config, before connect.
 */
interface MQClient {
    /**
     * 初始化
     */
    fun init(context: Context)

    /**
     * 设置配置
     * @param map [Map<String, Any>]
     */
    fun config(map: Map<String, Any>)

    /**
     * 设置加密证书
     * @param sslProperties [Properties]
     */
    fun setSSLProperties(sslProperties: Properties)

    /**
     * 设置Socket协议工厂
     * @param socketFactory [SocketFactory]
     */
    fun setSocketFactory(socketFactory: SocketFactory)

    /**
     * 是否连接成功
     * @return [Boolean]
     */
    fun isConnected(): Boolean

    /**
     * 是否与指定服务器连接成功
     * @param url [String] 服务器地址
     * @return [Boolean]
     */
    fun isServerConnected(url: String?): Boolean

    /**
     * 添加客户端与服务器连接状态监听
     *
     */
    fun addConnectionListener(
        onConnected: ((status: Map<String, Any>?) -> Unit)? = null,
        onDisconnected: ((status: Map<String, Any>?, reason: Throwable?) -> Unit)? = null
    )

    /**
     * 移除客户端与服务器连接状态监听
     * @param onConnected [Function1<Map<String, Any>, Unit>?] 连接成功回调
     * @param onDisconnected [Function2<Map<String, Any>, Throwable?, Unit>?] 连接断开回调
     */
    fun removeConnectionListener(
        onConnected: ((status: Map<String, Any>?) -> Unit)? = null,
        onDisconnected: ((status: Map<String, Any>?, reason: Throwable?) -> Unit)? = null
    )

    /**
     * 添加获取消息回调
     * @param onMessage [Function2<String, Map<String, Any>, Unit>?]
     */
    fun addConsumeListener(
        onMessage: ((topic: String?, message: Map<String, Any>?) -> Unit)? = null,
        onDeliveryComplete: ((status: Map<String, Any>?) -> Unit)? = null
    )

    /**
     * 移除消息回调监听
     * @param onMessage [Function2<String, Map<String, Any>, Unit>?] 消息回调
     * @param onDeliveryComplete [Function1<Map<String, Any>, Unit>?] 发送完成回调
     */
    fun removeConsumeListener(
        onMessage: ((String?, Map<String, Any>?) -> Unit)? = null,
        onDeliveryComplete: ((status: Map<String, Any>?) -> Unit)? = null
    )

    /**
     * 连接
     */
    fun connect()

    /**
     * 断开连接
     */
    fun disconnect()

    /**
     * 销毁
     */
    fun destroy()

    /**
     * 订阅
     * @param topicFilters Array<String>
     * @param qos IntArray
     * @param userContext [Any] mqtt中异步操作回调携带信息
     * @param actionListener [ActionListener] 异步响应监听
     */
    fun subscribe(
        topicFilters: Array<String>,
        qos: IntArray,
        userContext: Any? = null,
        actionListener: ActionListener? = null
    )

    /**
     * 取消订阅
     * @param topicFilters Array<String>
     * @param userContext [Any] mqtt中异步操作回调携带信息
     * @param actionListener [ActionListener] 异步响应监听
     */
    fun unsubscribe(
        topicFilters: Array<String>,
        userContext: Any? = null,
        actionListener: ActionListener? = null
    )

    /**
     * 发送
     * @param topic String
     * @param payload ByteArray
     * @param qos Int
     * @param retained Boolean
     * @param userContext [Any] mqtt中异步操作回调携带信息
     * @param actionListener [ActionListener] 异步响应监听
     */
    fun publish(
        topic: String,
        payload: ByteArray,
        qos: Int = 1,
        retained: Boolean = false,
        userContext: Any? = null,
        actionListener: ActionListener? = null
    )
}
