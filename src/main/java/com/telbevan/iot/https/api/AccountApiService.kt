/*
 * Retrofit endpoints for the account lifecycle, each posting a RequestBean and emitting the
 * ResponseBean as an RxJava Observable.
 */
package com.telbevan.iot.https.api

import com.telbevan.iot.api.https.bean.RequestBean
import com.telbevan.iot.api.https.bean.ResponseBean

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.POST

interface AccountApiService {

    @POST("account/register")
    fun register(@Body body: RequestBean): Observable<ResponseBean>

    @POST("account/login")
    fun login(@Body body: RequestBean): Observable<ResponseBean>

    @POST("account/update")
    fun update(@Body body: RequestBean): Observable<ResponseBean>

    /**
     * deregister posts to account/delete, and logout below posts to account/logoff.
     */
    @POST("account/delete")
    fun deregister(@Body body: RequestBean): Observable<ResponseBean>

    @POST("account/logoff")
    fun logout(@Body body: RequestBean): Observable<ResponseBean>
}
