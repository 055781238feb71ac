/*
 * Blocks the calling thread for one second per run call.
 */
package com.telbevan.iot.core

class PushOtaInfoDelay() {

    suspend fun run() {
        Thread.sleep(1000)
    }
}
