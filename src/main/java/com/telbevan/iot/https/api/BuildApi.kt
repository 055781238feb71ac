/*
 * Builds Retrofit service interfaces on demand. Each build creates a fresh OkHttpClient and
 * Retrofit instance, so the companion's mutable settings, timeout and headerInterceptor, apply
 * only to services built after they are set. The security flag picks both the https or http scheme
 * and the address passed to AddressHolder. Responses are parsed with Gson and exposed through
 * RxJava 2 adapters.
 */
package com.telbevan.iot.https.api

import android.content.Context

import com.telbevan.iot.AddressHolder
import com.telbevan.iot.library.log.logd

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class BuildApi {

    companion object {

        /**
         * 设置这个拦截器，作用全局
         */
        var headerInterceptor: Interceptor? = null

        /**
         * In seconds; applied alike to connect, read and write timeouts.
         */
        var timeout: Long = 10

        private const val TAG = "BuildApi"

        private fun getHttpClient(context: Context, security: Boolean): OkHttpClient {
            val builder = OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .addInterceptor(
                    HttpLoggingInterceptor()
                        .setLevel(HttpLoggingInterceptor.Level.NONE)
                )
            // Added after the logging interceptor, so it runs later in the chain and sees the
            // request as that interceptor passed it on.
            headerInterceptor?.let {
                logd(TAG, "headerInterceptor != null")
                builder.addInterceptor(it)
            }

            return builder.build()
        }

        /**
         * Defaults to the secure https address; pass false for plain http.
         */
        fun buildAccountApiService(context: Context, security: Boolean = true): AccountApiService {
            return buildRetrofit(context, security).create(AccountApiService::class.java)
        }

        fun buildDeviceApiService(context: Context, security: Boolean = true): DeviceApiService {
            return buildRetrofit(context, security).create(DeviceApiService::class.java)
        }

        private inline fun <reified T> buildService(context: Context): T {
            return buildRetrofit(context, false).create(T::class.java)
        }

        private inline fun <reified T> buildService(context: Context, security: Boolean): T {
            return buildRetrofit(context, security).create(T::class.java)
        }

        /**
         * The scheme and the AddressHolder address both follow the same security flag, so they
         * never mismatch. Nothing is cached, so every call returns a new Retrofit instance with
         * its own client.
         */
        private fun buildRetrofit(context: Context, security: Boolean): Retrofit {
            return Retrofit.Builder()
                .baseUrl("${if (security) "https://" else "http://"}${AddressHolder.defaultHttpAddress(security)}")
                .client(getHttpClient(context, security))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(
                    RxJava2CallAdapterFactory.create()
                )
                .build()
        }
    }
}
