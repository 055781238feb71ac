package com.telbevan.iot.library.utils

import android.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentLinkedQueue

object NetWorkUtils {
    private val TAG = "NetWorkUtils"

    /**
     * Pending ping threads are taken oldest first. Each ping answers the callback of the request
     * that started it and takes that callback off the queue of waiting ones.
     */
    private val threadQueue = ConcurrentLinkedQueue<Thread>()
    private val callBackQueue = ConcurrentLinkedQueue<((Boolean) -> Unit)>()


    /**
     * 网络可用情况查询，用ping命令来检测
     */

    fun isNetWorkAvailableOfGet(urlStr: String, callBack: (isAlive: Boolean) -> Unit) {
        // A callback reference already waiting in the queue is not added again; repeating a request
        // with the same lambda still gets one answer per ping.
        if (!callBackQueue.contains(callBack)) {
            callBackQueue.offer(callBack)
        }
        Observable.just(0L)
            .doOnNext {
                val thread = Thread {
                    var process: Process? = null
                    var inputStream: InputStream? = null
                    var bufferedReader: BufferedReader? = null
                    var isAlive: Boolean? = false

                        try {
                            // Three echo requests, with the whole ping run limited to 100 seconds.
                            process = Runtime.getRuntime().exec("ping -c 3 -w 100 " + urlStr)//判断访问网络
                            Log.d(TAG, "ping")
                            inputStream = process!!.inputStream
                            bufferedReader = BufferedReader(InputStreamReader(inputStream))
                            // True once ping prints an echo reply ("64 bytes from ..."); its header
                            // line and its error messages do not count.
                            isAlive = bufferedReader.lineSequence().any { it.contains("bytes from") }
                        } catch (e: IOException) {
                            e.printStackTrace()
                            isAlive = false
                            Log.d(TAG, "IOException")
                        } catch (e: InterruptedException) {
                            e.printStackTrace()
                            isAlive = false
                            Log.d(TAG, "InterruptedException")
                        } finally {
                            Log.d(TAG, "callback:$isAlive")
                            // Runs on the ping thread, before the streams are closed.
                            callBackQueue.remove(callBack)
                            callBack.invoke(isAlive!!)
                            if (inputStream != null) {
                                inputStream.close()
                            }
                            if (bufferedReader != null) {
                                bufferedReader.close()
                            }
                            if (process != null) {
                                process.destroy()
                            }
                        }
                }
                thread.start()
                // The thread is queued after start(); the subscriber below takes the oldest queued
                // thread.
                threadQueue.offer(thread)
            }
            .flatMap { Observable.just(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Log.d(TAG, "onNext")
                // Runs on the main thread and interrupts the oldest queued thread if it is still
                // running.
                val pingThread = threadQueue.poll()
                if (pingThread.isAlive && !pingThread.isInterrupted) {
                    pingThread.interrupt()
                }
            }, {
                Log.d(TAG, "onError")
            }, {
            })

    }




    /**
     * Runs a GET on urlStr and keeps the response code; it stays 0 when the request throws.
     */
    private class Connection(private val urlStr: String) : Runnable {
        private var responseCode: Int = 0

        override fun run() {
            try {
                val url = URL(urlStr)
                val urlConnection = url.openConnection() as HttpURLConnection
                urlConnection.requestMethod = "GET"
                urlConnection.connect()
                set(urlConnection.responseCode)

                /*
          Response code:

          100 Continue
          101 Switching Protocols
          102 Processing (WebDAV; RFC 2518)

          200 OK
          201 Created
          202 Accepted
          203 Non-Authoritative Information (since HTTP/1.1)
          204 No Content
          205 Reset Content
          206 Partial Content
          207 Multi-Status (WebDAV; RFC 4918)
          208 Already Reported (WebDAV; RFC 5842)
          226 IM Used (RFC 3229)

          (Omitted 3xx Response Code 300, 301 ...)

          400 Bad Request
          401 Unauthorized
          402 Payment Required
          403 Forbidden
          404 Not Found
          ...
         */
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Synchronized so a thread calling get() sees the code set by run().
         */
        @Synchronized
        fun set(x: Int) {
            responseCode = x
        }

        @Synchronized
        fun get(): Int {
            return responseCode
        }
    }
}
