/*
 * Retrofit endpoints for device operations, each posting a RequestBean and emitting the parsed
 * ResponseBean as an RxJava Observable.
 */
package com.telbevan.iot.https.api

import com.telbevan.iot.api.https.bean.RequestBean
import com.telbevan.iot.api.https.bean.ResponseBean

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

interface DeviceApiService {

    @POST("device/upgrade/check")
    fun checkOta(@Body body: RequestBean): Observable<ResponseBean>

    @POST("device/update")
    fun updateOta(@Body body: RequestBean): Observable<ResponseBean>

    /**
     * A leading slash resolves against the host root, dropping any path in the base URL.
     */
    @POST("/")
    fun downloadMqsslKey(@Body body: RequestBean): Observable<ResponseBean>

}
